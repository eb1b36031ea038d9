/*
 * Starts DisplayPapersActivity from the given context, copying every extra of the bundle into the
 * intent.
 */
package com.solvito.tiku.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solvito.tiku.activity.DisplayPapersActivity;

public class IntentUtil {
    public static void startDisplayPapersAcitvity(Context context, Bundle bundle) {
        Intent intent = new Intent(context, DisplayPapersActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
}
