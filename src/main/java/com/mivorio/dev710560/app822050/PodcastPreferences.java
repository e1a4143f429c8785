package com.mivorio.dev710560.app822050;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's playback settings, kept in its default preferences. */
public class PodcastPreferences {

    /** The player type the user prefers (PLAYER_TYPE, a PlayerType name); STREAM when none is kept. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }

    public static PlayerType getPlaybackMode(Context context) {
        return getPlayerType(context);
    }
}
