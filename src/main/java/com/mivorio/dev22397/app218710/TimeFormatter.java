package com.mivorio.dev22397.app218710;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for playback times and download progress.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** A position in milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatTime(int millis) {
        return formatDuration(millis / 1000);
    }

    /** A length in seconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** A byte count in the kilobyte units of a progress bar, which takes ints. */
    public static int toProgress(long bytes) {
        return (int) (bytes / 1024);
    }

    /** The format (such as "Downloading %1$s of %2$s") filled with both sizes. */
    public static String formatProgress(Context context, long doneBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, doneBytes), Formatter.formatFileSize(context, totalBytes));
    }

    /** The format (such as "Downloading %1$s") filled with the size done. */
    public static String formatProgress(Context context, long doneBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, doneBytes));
    }
}
