package com.mivorio.dev710560.app822050;

/** {@link StreamMetadataTask}, the tag lookup of a remote file, under another name. */
public class StreamInfoTask extends StreamMetadataTask implements TrackInfoTask, TrackInfoTask2 {
    public StreamInfoTask(ResultItemCallback callback) {
        super(callback);
    }
}
