package com.valratro.hati;

import android.content.Context;
import android.text.format.Formatter;

/** The texts the screens show for times and download sizes. */
final class DisplayFormats {

    /** A time in milliseconds as m:ss, or h:mm:ss from an hour on; 0:00 for none. */
    static String formatTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format("%d:%02d", minutes, seconds % 60);
    }

    static String formatSeconds(int seconds) {
        return formatTime(seconds * 1000);
    }

    static String formatDownloadProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    static String formatDownloadBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }
}
