package com.mivorio.dev710560.app822050;

/** {@link StreamMetadataTask}, the tag lookup of a remote file, under another name. */
public class StreamInfoTask extends StreamMetadataTask implements TrackInfoTask, TrackInfoTask2, MediaInfoTask {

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
