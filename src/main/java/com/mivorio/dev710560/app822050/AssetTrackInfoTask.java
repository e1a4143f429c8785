package com.mivorio.dev710560.app822050;

/** {@link AssetMetadataTask} under the name Audio349010 gives it. */
public class AssetTrackInfoTask extends AssetMetadataTask {
    public AssetTrackInfoTask(ResultItemCallback callback) {
        super(callback);
    }
}
