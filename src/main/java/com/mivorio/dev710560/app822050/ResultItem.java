package com.mivorio.dev710560.app822050;

import android.media.MediaMetadataRetriever;

/**
 * The result of a track-info lookup: the tags of a file (title, artist, album, year) or the status
 * of a live SHOUTcast stream as its 7.html page gives it (listeners, status, bitrate, song title).
 * {@link #empty()} is the one result that holds nothing; callers compare it by reference.
 */
public class ResultItem {
    private static final ResultItem EMPTY = new TrackMetadata(null, null, null, 0);

    public final String title;
    public final String artist;
    public final String album;
    /** 0 when unknown. */
    public final int year;

    public final int currentListeners;
    /** 1 when the stream is up, 0 when it is down. */
    public final int online;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int totalListeners;
    /** kbit/s. */
    public final int bitrate;
    private final String songTitle;

    public ResultItem(String title, String artist, String album, int year) {
        this(title, artist, album, year, 0, 0, 0, 0, 0, 0, "");
    }

    public ResultItem(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
                      int bitrate, String songTitle) {
        this(null, null, null, 0, currentListeners, online, peakListeners, maxListeners, uniqueListeners, bitrate, songTitle);
    }

    ResultItem(String title, String artist, String album, int year, int currentListeners, int online,
                       int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.currentListeners = currentListeners;
        this.online = online;
        this.status = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.totalListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ResultItem empty() {
        return EMPTY;
    }

    /** The title of the song the stream plays now; "" when none. */
    public String getSongTitle() {
        return songTitle;
    }

    public String getDetails() {
        return getSongTitle();
    }

    public String getTitle() {
        return getSongTitle();
    }

    /**
     * Reads the SHOUTcast status line of a 7.html page, the text of its body:
     * "current listeners,stream status,peak,max,unique listeners,bitrate,song title" (the song
     * title may hold commas). Returns null when the page holds no such line.
     */
    public static ResultItem parseStatus(String html) {
        String text = html;
        int start = text.toLowerCase().indexOf("<body>");
        if (start != -1) {
            text = text.substring(start + 6);
        }
        text = text.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ResultItem(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
    }

    /** The tags of the retriever's data source; a year that is not a number reads 0. */
    static ResultItem fromTags(MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        int number = 0;
        try {
            number = year != null ? Integer.parseInt(year.trim()) : 0;
        } catch (NumberFormatException e) {
            number = 0;
        }
        return new ResultItem(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), number);
    }
}
