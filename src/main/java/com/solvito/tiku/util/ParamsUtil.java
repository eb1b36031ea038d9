/*
 * Formats a millisecond count as a clock string.
 */
package com.solvito.tiku.util;

import java.util.Locale;

public class ParamsUtil {
    // 65000 gives "01:05"; an hour or more gives "1:01:05".
    public static String millsecondsToStr(int millseconds) {
        // Integer division drops the sub-second remainder, so 65999 also gives 01:05.
        int seconds = millseconds / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
