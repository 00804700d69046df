package com.nr.mplayervault;

import java.util.Locale;

/**
 * Playback times for the player screen, whose seek bar runs from 0 to 100.
 */
public class TimeFormat {

    /**
     * Milliseconds as minutes:seconds, e.g. 65000 gives "1:05".
     */
    public static String format(long ms) {

        long seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The share of total that current has reached, 0..100; 0 when total is 0.
     */
    public static int progress(long current, long total) {

        if (total == 0) return 0;
        return (int) (current * 100 / total);
    }

    /**
     * The milliseconds that a 0..100 progress stands for in total.
     */
    public static int seekPosition(int progress, int total) {
        return (int) ((long) progress * total / 100);
    }
}
