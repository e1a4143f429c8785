package com.mivorio.dev710560.app822050;

/** {@link Downloader}, the status lookup of a live stream, under another name. */
public class MetadataFetchTask extends Downloader implements TrackInfoTask, TrackInfoTask2, MediaInfoTask {

    /** {@link ResultItemCallback} under the names Audio349946 gives it. */
    public interface OnMetadataCompleteListener extends ResultItemCallback {
        void onMetadataComplete(TrackMetadata metadata);

        @Override
        default void onResult(ResultItem result) {
            onMetadataComplete((TrackMetadata) result);
        }
    }

    /** {@link ResultItemCallback} under the names Audio349947 gives it. */
    public interface FetchListener extends ResultItemCallback {
        void onFetchFail();

        void onFetchSuccess(TrackMetadata metadata);

        @Override
        default void onResult(ResultItem result) {
            onFetchSuccess((TrackMetadata) result);
        }

        @Override
        default void onError(String source, int code) {
            onFetchFail();
        }
    }

    /** {@link ResultItemCallback} under the names Audio349948 gives it (for every lookup). */
    public interface TrackInfoCallback extends ResultItemCallback {
        void callback(TrackMetadata metadata);

        @Override
        default void onResult(ResultItem result) {
            callback((TrackMetadata) result);
        }
    }

    public MetadataFetchTask(ResultItemCallback callback) {
        super(callback);
    }
}
