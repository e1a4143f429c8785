package com.mivorio.dev710560.app822050;

/** {@link Downloader} under the name the screens give the status lookup of a live stream. */
public class MetadataFetchTask extends Downloader implements MediaInfoTask, TrackInfoTask, TrackInfoTask2 {

    /**
     * {@link ResultItemCallback} as the screens hear the status lookup: the result as a
     * {@link TrackMetadata}; onError tells what failed, and the empty result follows it.
     */
    public interface DownloadListener2 extends ResultItemCallback {
        void onMetadata(TrackMetadata metadata);

        /** What failed: the address asked and the code (see {@link ResultItemCallback#onError}). */
        @Override
        void onError(String source, int code);

        @Override
        default void onResult(ResultItem result) {
            onMetadata(TrackMetadata.of(result));
        }
    }

    /** {@link DownloadListener2} under the names Audio349945 gives it: a failure is heard as the empty result. */
    public interface Listener extends DownloadListener2 {
        void onMetadataFetched(TrackMetadata metadata);

        @Override
        default void onMetadata(TrackMetadata metadata) {
            onMetadataFetched(metadata);
        }

        @Override
        default void onError(String source, int code) {
        }
    }

    /** {@link ResultItemCallback} under the names Audio349946 gives it. */
    public interface OnMetadataCompleteListener extends ResultItemCallback {
        void onMetadataComplete(TrackMetadata metadata);

        @Override
        default void onResult(ResultItem result) {
            onMetadataComplete(TrackMetadata.of(result));
        }
    }

    /** {@link ResultItemCallback} under the names Audio349947 gives it. */
    public interface FetchListener extends ResultItemCallback {
        void onFetchFail();

        void onFetchSuccess(TrackMetadata metadata);

        @Override
        default void onResult(ResultItem result) {
            onFetchSuccess(TrackMetadata.of(result));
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
            callback(TrackMetadata.of(result));
        }
    }

    private final DownloadListener2 listener;

    public MetadataFetchTask(DownloadListener2 listener) {
        super(listener);
        this.listener = listener;
    }

    /** A lookup whose callback hears an error alone, as {@link Downloader} tells it. */
    public MetadataFetchTask(ResultItemCallback callback) {
        super(callback);
        this.listener = null;
    }

    @Override
    protected void onPostExecute(ResultItem result) {
        super.onPostExecute(result);
        if (result == null && listener != null) {
            listener.onMetadata(TrackMetadata.empty());
        }
    }
}
