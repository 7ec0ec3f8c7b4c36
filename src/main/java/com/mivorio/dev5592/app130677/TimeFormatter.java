/*
 * Static formatters for the player and download screens; times use Locale.US so digits do not
 * change with the device locale.
 */
package com.mivorio.dev5592.app130677;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Turns play positions and durations into "m:ss" / "h:mm:ss" text, and byte counts into the
 * download status text and progress-bar units.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String formatMillis(long millis) {
        // Division drops the fraction: 59999 ms gives "0:59".
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(long seconds) {
        // Negative input prints as "0:00".
        if (seconds < 0) {
            seconds = 0;
        }
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        long secs = seconds % 60;
        // Hours show only from 3600 s: 3725 gives "1:02:05", while 125 gives "2:05".
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** format takes one %s, the size of bytesRead. */
    public static String formatBytes(Context context, long bytesRead, String format) {
        // formatShortFileSize picks units and rounding for the context's locale.
        return String.format(format, Formatter.formatShortFileSize(context, bytesRead));
    }

    /** format takes two %s, the sizes of bytesRead and totalSize. */
    public static String formatProgress(Context context, long bytesRead, long totalSize, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytesRead),
                Formatter.formatShortFileSize(context, totalSize));
    }

    /** Kilobytes, so a progress bar's int range holds files of any real size. */
    public static int toProgressUnits(long bytes) {
        // Truncates, so 1023 bytes give 0; the int cast holds up to about 2 TiB.
        return (int) (bytes / 1024);
    }
}
