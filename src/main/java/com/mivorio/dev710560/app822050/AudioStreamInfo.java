package com.mivorio.dev710560.app822050;

/** The tags of a {@link ResultItem} as Audio349946 reads them: text, null where the file has none. */
public class AudioStreamInfo {
    private final ResultItem result;

    public AudioStreamInfo(ResultItem result) {
        this.result = result;
    }

    public String getTitle() {
        return result.title;
    }

    public String getArtist() {
        return result.artist;
    }

    public String getAlbum() {
        return result.album;
    }

    public String getYear() {
        return result.year != 0 ? String.valueOf(result.year) : null;
    }
}
