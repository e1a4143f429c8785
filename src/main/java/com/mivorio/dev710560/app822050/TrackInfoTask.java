package com.mivorio.dev710560.app822050;

/**
 * {@link TrackInfoStatus} under the name several screens give a running track-info lookup; its
 * {@link Listener} hears the tags of a file (AssetInfoTask, StreamInfoTask) as four strings.
 */
public interface TrackInfoTask extends TrackInfoStatus {

    interface Listener extends ResultItemCallback {
        /** @param year "" when unknown */
        void onTrackInfoFetched(String title, String album, String artist, String year);

        @Override
        default void onResult(ResultItem result) {
            onTrackInfoFetched(result.title, result.album, result.artist, result.year > 0 ? Integer.toString(result.year) : "");
        }
    }
}
