package com.mivorio.dev710560.app822050;

/** {@link Downloader}, the status lookup of a live stream, under another name. */
public class MetadataFetchTask extends Downloader implements TrackInfoTask, TrackInfoTask2 {
    public MetadataFetchTask(ResultItemCallback callback) {
        super(callback);
    }
}
