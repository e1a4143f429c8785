package com.mivorio.dev710560.app822050;

/** {@link AssetMetadataTask} under the name some audio screens give it. */
public class AssetInfoTask extends AssetMetadataTask implements TrackInfoTask {
    public AssetInfoTask(ResultItemCallback callback) {
        super(callback);
    }
}
