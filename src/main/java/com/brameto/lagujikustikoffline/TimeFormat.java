/*
 * Turns a millisecond count into a clock-style string, using the US locale so the digits never
 * depend on the device language.
 */
package com.brameto.lagujikustikoffline;

import java.util.Locale;

/**
 * Formats a playing time for the player screens.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * "m:ss" below an hour ("0:00", "1:05"), "h:mm:ss" from an hour on.
     *
     * @param ms Time in milliseconds; a negative time counts as 0
     */
    public static String format(int ms) {
        // Milliseconds are truncated: 3,725,000 ms is 3725 s, that is 1 hour, 2 minutes and 5
        // seconds, which gives "1:02:05".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        // The remainder by 60 keeps minutes below 60 once whole hours are taken out.
        int minutes = seconds / 60 % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }

        // Below an hour the minutes are not padded: 65,999 ms gives 65 s and "1:05".
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
