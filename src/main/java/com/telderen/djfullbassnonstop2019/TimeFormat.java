package com.telderen.djfullbassnonstop2019;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on. For example 83000 gives "1:23".
     */
    static String format(int milliseconds) {
        int seconds = Math.max(0, milliseconds) / 1000;
        int hours = seconds / 3600;
        return hours > 0 ?
               String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60) :
               String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
