package com.mivorio.dev710560.app822050;

/**
 * Hears the end of a track-info lookup (Downloader, AssetMetadataTask, StreamMetadataTask), on
 * the main thread.
 */
public interface ResultItemCallback {
    void onResult(ResultItem result);

    /**
     * The lookup failed. Codes: -1 the page is no status line, -2 no answer (I/O error, or tags
     * that can't be read), -3 an HTTP error status. By default the empty result is handed on, so
     * that the info shows what the item itself holds.
     *
     * @param source the address that was asked; null for an asset
     */
    default void onError(String source, int code) {
        onResult(ResultItem.empty());
    }

    default void onCancelled() {
    }

    /** This callback under the names Audio349046 gives it (a failure is heard as onError(code, source)). */
    interface MetadataListener extends ResultItemCallback {
        void onCompleted(ResultItem result);

        void onError(String statusText);

        void onError(int errorId);

        void onError(int errorId, String msg);

        @Override
        default void onResult(ResultItem result) {
            onCompleted(result);
        }

        @Override
        default void onError(String source, int code) {
            onError(code, source);
        }
    }
}
