/*
 * Formats durations, percentages and byte sizes as text. Byte values are scaled by walking
 * UNIT_SIZES from largest to smallest and taking the first unit whose quotient is at least one.
 * Unit labels come from the bytesizes string-array resource when it exists and has at least as
 * many entries as UNIT_SIZES; otherwise UNIT_NAMES is used. Index i of UNIT_SIZES, UNIT_NAMES and
 * that resource must name the same unit.
 */
package com.mivorio.dev455392.app656479;

import android.content.Context;
import android.content.res.Resources;

public final class FormatUtils {
    /**
     * Must stay in descending order and the same length as UNIT_NAMES, because the format loops
     * stop at the first fit and index both arrays by i.
     */
    static final long[] UNIT_SIZES = {1024L * 1024L * 1024L * 1024L, 1024L * 1024L * 1024L, 1024L * 1024L, 1024L, 1L};
    static final String[] UNIT_NAMES = {"TB", "GB", "MB", "KB", "bytes"};

    public static int toIntExact(long value) {
        // The cast round-trips only for values in int range; 2147483648L casts to -2147483648,
        // which differs, so it throws.
        if ((int) value != value) {
            throw new IllegalArgumentException(
                    value + " cannot be cast to int without changing its value.");
        }
        return (int) value;
    }

    /**
     * Formats the duration described by the specified seconds into the 'H:MM:SS' format.
     */
    public static String formatDuration(int durationInSeconds) {
        // Example: 3725 gives 1 hour, then 125 left, 2 minutes and 5 seconds, so "1:02:05"; 125
        // gives "2:05". Zero or negative input makes every part zero or negative and falls through
        // to "0:00".
        int hours = durationInSeconds / 3600;
        durationInSeconds = durationInSeconds - (hours * 3600);
        int minutes = durationInSeconds / 60;
        durationInSeconds = durationInSeconds - (minutes * 60);
        int seconds = durationInSeconds;

        if (hours >= 1) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        if (minutes > 0 || seconds > 0) {
            return String.format("%d:%02d", minutes, seconds);
        }
        return "0:00";
    }

    /** Format a value into a percent. */
    public static String formatPercent(int value, int maxValue) {
        // %.0f rounds, so 2 of 3 gives "67%"; a maxValue of 0 makes the double division produce
        // Infinity or NaN rather than throw.
        return String.format("%.0f%%", (double) value / maxValue * 100d);
    }

    /**
     * Formats a progress-like chunk of text consisting of progress in bytes,
     * total bytes available, and size unit.
     *
     * @param currentBytes progress in bytes
     * @param totalBytes total bytes available
     */
    public static String formatByteProgress(final Context context, final long currentBytes,
                                            final long totalBytes, final String format) {
        String[] sizes = UNIT_NAMES;
        if (context != null) {
            final Resources res = context.getResources();
            if (res != null) {
                try {
                    sizes = res.getStringArray(R.array.bytesizes);
                    if (sizes == null || sizes.length < UNIT_SIZES.length) {
                        sizes = UNIT_NAMES;
                    }
                } catch (Resources.NotFoundException e) {
                    // A missing resource falls back to the built-in English unit names.
                    e.printStackTrace();
                    sizes = UNIT_NAMES;
                }
            }
        }
        // This text is returned when totalBytes is below one, such as zero or negative, since no
        // unit quotient reaches 1.
        String result = "0 of <unknown> bytes";
        if (sizes == null || sizes.length < UNIT_SIZES.length) {
            sizes = UNIT_NAMES;
        }
        double total = totalBytes, current = currentBytes;
        // The unit is chosen from total, not current, so both share it; with format "%.1f of %.1f
        // %s", current 512 and total 1536 give "0.5 of 1.5" plus sizes[3].
        for (int i = 0, length = UNIT_SIZES.length; i < length; i++) {
            double value = total / UNIT_SIZES[i];
            if (value >= 1) {
                result = String.format(format, current / UNIT_SIZES[i], value, sizes[i]);
                break;
            }
        }
        return result;
    }

    public static String formatBytes(final Context context, final long bytes, final String format) {
        String[] sizes = UNIT_NAMES;
        if(context != null) {
            final Resources res = context.getResources();
            if (res != null) {
                try {
                    sizes = res.getStringArray(R.array.bytesizes);
                    if (sizes == null || sizes.length < UNIT_SIZES.length) {
                        sizes = UNIT_NAMES;
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    sizes = UNIT_NAMES;
                }
            }
        }
        // This text is returned when bytes is below one, including zero and negative values.
        String result = "<unknown> bytes";
        if (sizes == null || sizes.length < UNIT_SIZES.length) {
            sizes = UNIT_NAMES;
        }
        for (int i = 0, length = UNIT_SIZES.length; i < length; i++) {
            // Example: 1536 bytes is below 1 in the TB, GB and MB slots and gives 1.5 in the KB
            // slot.
            double value = (double) bytes / UNIT_SIZES[i];
            if (value >= 1) {
                result = String.format(format, value, sizes[i]);
                break;
            }
        }
        return result;
    }

    /**
     * Formats time span specified in milliseconds into the 'H:MM:SS' format.
     *
     * @param durationInMilliseconds milliseconds describing the duration of a time span
     * @return the same time span described as a human-readable string
     */
    public static String formatMillis(int durationInMilliseconds) {
        // Integer division truncates, so 1999 ms becomes 1 second and "0:01".
        return formatDuration(durationInMilliseconds / 1000);
    }
}
