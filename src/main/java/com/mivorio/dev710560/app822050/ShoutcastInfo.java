package com.mivorio.dev710560.app822050;

/** The status of a live stream ({@link ResultItem}) under the names Audio349010 reads it by. */
public class ShoutcastInfo extends ResultItem {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(ResultItem.empty());

    private ShoutcastInfo(ResultItem result) {
        super(result.title, result.artist, result.album, result.year, result.currentListeners, result.online,
                result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate, result.getSongTitle());
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The result as a ShoutcastInfo; the empty result is {@link #empty()}. */
    static ShoutcastInfo of(ResultItem result) {
        return result == ResultItem.empty() ? EMPTY : new ShoutcastInfo(result);
    }
}
