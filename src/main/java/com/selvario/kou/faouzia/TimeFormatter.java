/*
 * Turns milliseconds into a clock string by integer division into whole hours, minutes and
 * seconds.
 */
package com.selvario.kou.faouzia;

import java.util.Locale;

/** Formats a playback time for the music controls. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" for an hour or more; negative times count as 0. */
    public static String format(int millis) {
        // Fractions of a second are dropped: 3725999 ms gives 3725 s, formatted as 1:02:05, and
        // 65000 ms gives 1:05. Locale.US keeps the digits ASCII on every device.
        int totalSeconds = Math.max(0, millis) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
