package com.mivorio.dev710560.app822050;

/**
 * A running track-info lookup (Downloader, AssetMetadataTask, StreamMetadataTask): the screens
 * keep it so that the progress dialog's cancel and onDestroy can stop it.
 */
public interface TrackInfoStatus {
    /** Stops the lookup; its callback then hears onCancelled instead of a result. */
    boolean cancel(boolean mayInterruptIfRunning);
}
