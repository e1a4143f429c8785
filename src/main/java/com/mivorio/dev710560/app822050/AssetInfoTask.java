package com.mivorio.dev710560.app822050;

/** {@link AssetMetadataTask} under the name several screens give it. */
public class AssetInfoTask extends AssetMetadataTask implements MediaInfoTask, TrackInfoTask, TrackInfoTask2 {
    public AssetInfoTask(ResultItemCallback callback) {
        super(callback);
    }
}
