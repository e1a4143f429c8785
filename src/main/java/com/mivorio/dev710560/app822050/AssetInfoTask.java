package com.mivorio.dev710560.app822050;

/** {@link AssetMetadataTask}, the tag lookup of an asset track, under another name. */
public class AssetInfoTask extends AssetMetadataTask implements TrackInfoTask, TrackInfoTask2, MediaInfoTask {

    public AssetInfoTask(ResultItemCallback callback) {
        super(callback);
    }
}
