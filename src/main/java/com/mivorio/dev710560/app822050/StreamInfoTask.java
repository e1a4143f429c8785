package com.mivorio.dev710560.app822050;

/** {@link StreamMetadataTask} under the name several screens give it. */
public class StreamInfoTask extends StreamMetadataTask implements MediaInfoTask, TrackInfoTask, TrackInfoTask2 {
    public StreamInfoTask(ResultItemCallback callback) {
        super(callback);
    }
}
