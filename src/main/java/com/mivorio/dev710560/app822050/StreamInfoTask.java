package com.mivorio.dev710560.app822050;

/** {@link StreamMetadataTask} under the name several screens give it. */
public class StreamInfoTask extends StreamMetadataTask implements MediaInfoTask, TrackInfoTask, TrackInfoTask2 {

    /** {@link ResultItemCallback} under the names Audio349946 gives the tag lookups' callback; null is a failure. */
    public interface StreamInfoFetchListener extends ResultItemCallback {
        void onStreamInfoFetched(AudioStreamInfo info);

        @Override
        default void onResult(ResultItem result) {
            onStreamInfoFetched(new AudioStreamInfo(result));
        }

        @Override
        default void onError(String source, int code) {
            onStreamInfoFetched(null);
        }
    }

    public StreamInfoTask(ResultItemCallback callback) {
        super(callback);
    }
}
