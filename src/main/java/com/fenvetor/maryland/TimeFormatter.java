/*
 * Stateless; Locale.US keeps the digits ASCII whatever the device locale.
 */
package com.fenvetor.maryland;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** A position in milliseconds as m:ss, or h:mm:ss from one hour on. */
    public static String format(int position) {
        // Integer division drops fractions: 3725000 ms gives 1:02:05 and 65000 ms gives 1:05.
        int seconds = position / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
