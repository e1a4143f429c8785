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
}
