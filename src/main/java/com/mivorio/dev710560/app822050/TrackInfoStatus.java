package com.mivorio.dev710560.app822050;

/**
 * A running track-info lookup (Downloader, AssetMetadataTask, StreamMetadataTask): the screens
 * keep it so that the progress dialog's cancel and onDestroy can stop it.
 */
public interface TrackInfoStatus {
    /** Stops the lookup; its callback then hears onCancelled instead of a result. */
    boolean cancel(boolean mayInterruptIfRunning);

    /** {@link ResultItemCallback} as Audio349010 hears the tags of a file: texts, "" when absent. */
    interface Listener extends ResultItemCallback {
        void onTrackInfo(String title, String album, String artist, String year);

        @Override
        default void onResult(ResultItem result) {
            TrackInfo tags = new TrackInfo(result);
            onTrackInfo(result.title, tags.album, tags.artist, tags.year);
        }
    }
}
