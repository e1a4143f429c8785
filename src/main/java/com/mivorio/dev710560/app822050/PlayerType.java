package com.mivorio.dev710560.app822050;

/**
 * How a track is played: a file in the app's assets, a remote file that is fetched whole (and can
 * be downloaded for offline use), or a live stream that has no end. Each type has the word that a
 * screen's {@code Audio<id>_track_types} array and the saved playlist file use for it (see
 * {@link Playlist}).
 */
public enum PlayerType {
    ASSET("asset"),
    FILE("file"),
    STREAM("stream");

    /** The word of this type in the track type arrays and in the saved playlist file. */
    public final String word;

    PlayerType(String word) {
        this.word = word;
    }

    /** True for a live stream. */
    public boolean isLive() {
        return this == STREAM;
    }

    public boolean isLiveStream() {
        return isLive();
    }

    public boolean isStream() {
        return isLive();
    }

    /** The type of a track type word, ignoring case; null for a word that names no track type. */
    public static PlayerType fromWord(String word) {
        for (PlayerType type : values()) {
            if (type.word.equalsIgnoreCase(word == null ? "" : word.trim())) {
                return type;
            }
        }
        return null;
    }
}
