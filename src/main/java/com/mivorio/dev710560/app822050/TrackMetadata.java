package com.mivorio.dev710560.app822050;

/**
 * {@link ResultItem} under the name most screens give a lookup's result. The one empty result is a
 * TrackMetadata, so that {@link #empty()} and {@link ResultItem#empty()} are the same object.
 */
public class TrackMetadata extends ResultItem {
    public final int serverStatus;

    TrackMetadata(String title, String artist, String album, int year) {
        super(title, artist, album, year);
        serverStatus = status;
    }

    private TrackMetadata(ResultItem result) {
        super(result.title, result.artist, result.album, result.year, result.currentListeners, result.online,
                result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate, result.getSongTitle());
        serverStatus = status;
    }

    public static TrackMetadata empty() {
        return (TrackMetadata) ResultItem.empty();
    }

    /** The result as a TrackMetadata: itself when it is one, else a copy. */
    static TrackMetadata of(ResultItem result) {
        return result instanceof TrackMetadata ? (TrackMetadata) result : new TrackMetadata(result);
    }

    public String getStreamTitle() {
        return getSongTitle();
    }

    public String summary() {
        return getSongTitle();
    }

    public String getName() {
        return getSongTitle();
    }

    public String getNowPlaying() {
        return getSongTitle();
    }
}
