/*
 * Static formatters. Times become clock-style strings with US digits, and byte counts become
 * locale-formatted sizes placed into caller-given format strings.
 */
package com.mivorio.dev453956.app932755;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for playback times and download sizes.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * A position in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatPosition(int millis) {
        // Integer division drops the milliseconds: 61999 gives "1:01".
        return formatDuration(millis / 1000);
    }

    /**
     * A duration in seconds as "m:ss", or "h:mm:ss" from one hour on. 2714 gives "45:14".
     */
    public static String formatDuration(int seconds) {
        // Negative input is shown as "0:00".
        if (seconds < 0) {
            seconds = 0;
        }
        int hours = seconds / 3600;
        // For 3725 this gives hours 1, minutes 2 and secs 5, formatted as "1:02:05".
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * format takes the downloaded size and the total size as %1$s and %2$s.
     */
    public static String formatProgress(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, total));
    }

    /**
     * format takes the downloaded size as %1$s.
     */
    public static String formatProgress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    public static int toKilobytes(long bytes) {
        // Truncates toward zero: 1535 bytes give 1.
        return (int) (bytes / 1024L);
    }
}
