package com.mivorio.dev710560.app822050;

import java.util.Locale;

/** Formats a playback time in seconds (as AudioService reports it) as m:ss, or h:mm:ss from an hour on. */
public class TimeFormatter {
    public static String format(int seconds) {
        int time = Math.max(0, seconds);
        if (time >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", time / 3600, time / 60 % 60, time % 60);
        }
        return String.format(Locale.US, "%d:%02d", time / 60, time % 60);
    }

    public static String formatTime(int seconds) {
        return format(seconds);
    }
}
