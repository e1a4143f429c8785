package com.mivorio.dev710560.app822050;

/** {@link StreamMetadataTask} under the name Audio349010 gives it. */
public class RemoteTrackInfoTask extends StreamMetadataTask {
    public RemoteTrackInfoTask(ResultItemCallback callback) {
        super(callback);
    }
}
