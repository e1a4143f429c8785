package com.mivorio.dev710560.app822050;

/**
 * {@link ResultItem} under the name most of the screens give the result of a track-info lookup.
 * Every result the lookups hand on, {@link #empty()} included, is one, so a screen's callback takes
 * it under this name.
 */
public class TrackMetadata extends ResultItem {
    public final int listenerLimit;

    public TrackMetadata(String title, String artist, String album, int year) {
        super(title, artist, album, year);
        listenerLimit = uniqueListeners;
    }

    public TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
                         int bitrate, String songTitle) {
        super(currentListeners, online, peakListeners, maxListeners, uniqueListeners, bitrate, songTitle);
        listenerLimit = uniqueListeners;
    }

    public static TrackMetadata empty() {
        return (TrackMetadata) ResultItem.empty();
    }

    public String getName() {
        return getSongTitle();
    }

    public String getNowPlaying() {
        return getSongTitle();
    }
}
