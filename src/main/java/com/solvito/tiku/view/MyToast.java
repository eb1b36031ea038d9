/*
 * Shows a toast at once; duration is LENGTH_SHORT or LENGTH_LONG.
 */
package com.solvito.tiku.view;

import android.content.Context;
import android.widget.Toast;

public class MyToast {
    public static void show(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
