package com.mivorio.dev710560.app822050;

/** {@link StreamMetadataTask} under the name some audio screens give it. */
public class StreamInfoTask extends StreamMetadataTask implements TrackInfoTask {
    public StreamInfoTask(ResultItemCallback callback) {
        super(callback);
    }
}
