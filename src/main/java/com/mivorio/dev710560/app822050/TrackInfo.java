package com.mivorio.dev710560.app822050;

/** The tags of a file as texts, as the screens' file lookups hand them on ("" when absent). */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(ResultItem tags) {
        artist = tags.artist != null ? tags.artist : "";
        album = tags.album != null ? tags.album : "";
        year = tags.year > 0 ? Integer.toString(tags.year) : "";
    }

    /**
     * {@link ResultItemCallback} as the screens hear the tags of a file: a lookup that found none
     * hands on null.
     */
    public interface TrackInfoCallback extends ResultItemCallback {
        void onTrackInfo(TrackInfo trackInfo);

        @Override
        default void onResult(ResultItem result) {
            onTrackInfo(result == ResultItem.empty() ? null : new TrackInfo(result));
        }
    }
}
