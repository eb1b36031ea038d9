package com.solvito.tiku.util;

import android.os.SystemClock;

public class NO2Click {
    private static final int MIN_CLICK_DELAY_TIME = 500;
    private static long lastClickTime = -MIN_CLICK_DELAY_TIME;

    // True for a click that comes less than MIN_CLICK_DELAY_TIME after the last accepted one.
    public static synchronized boolean isFastClick() {
        long time = SystemClock.elapsedRealtime();
        if (time - lastClickTime < MIN_CLICK_DELAY_TIME) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
