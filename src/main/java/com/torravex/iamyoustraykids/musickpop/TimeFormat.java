package com.torravex.iamyoustraykids.musickpop;

import java.util.Locale;

/**
 * Playback times as the player shows them: "1:05", or "1:02:03" past an hour.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    static String format(int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
