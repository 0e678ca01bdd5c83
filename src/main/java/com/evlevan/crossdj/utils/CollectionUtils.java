/*
 * Static formatting helper whose private constructor keeps it from being instantiated.
 */
package com.evlevan.crossdj.utils;

import java.util.Locale;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Formats a duration as m:ss, e.g. 185000 ms gives "3:05". Minutes are not wrapped into hours.
     *
     * @param inMilliseconds true when time is in milliseconds, false when in seconds
     */
    public static String convertTimeToPresentableString(long time, boolean inMilliseconds) {
        // Seconds are truncated, so 1999 ms gives 1 second and "0:01".
        long seconds = inMilliseconds ? time / 1000 : time;
        // Locale.US fixes the digits whatever the device locale is.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
