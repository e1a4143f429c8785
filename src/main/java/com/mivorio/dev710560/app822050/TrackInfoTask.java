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

    /**
     * {@link ResultItemCallback} as Audio348952 hears a lookup: the result as a TrackMetadata, or
     * null with the address whose status page could not be read (null for a file).
     */
    interface Callback extends ResultItemCallback {
        void onResult(String htmlText, TrackMetadata result);

        @Override
        default void onResult(ResultItem result) {
            onResult(null, TrackMetadata.of(result));
        }

        @Override
        default void onError(String source, int code) {
            onResult(source, null);
        }
    }
}
