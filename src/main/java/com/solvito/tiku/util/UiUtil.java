/*
 * Reads the width in pixels from the system's display metrics.
 */
package com.solvito.tiku.util;

import android.content.res.Resources;

public class UiUtil {
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
