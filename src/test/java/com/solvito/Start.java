package com.solvito;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvito.stubs.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric plays Android. It creates the application, starts the screen named by
 * -Dscreen (an activity of the manifest, by its simple name) with the extras of -Dextras
 * ("key=value,key=value"; whole numbers go in as int) against the local server, lets the main
 * looper run until the screen has loaded, and prints what the screen shows. The test command does
 * not run it; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        LocalServer server = LocalServer.start();
        try {
            String screen = System.getProperty("screen", "GWTGuanKa2Activity");
            Class<? extends Activity> screenClass = null;
            for (ActivityInfo info : RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                    RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (info.name.endsWith("." + screen)) {
                    screenClass = Class.forName(info.name).asSubclass(Activity.class);
                }
            }
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screenClass);
            for (String extra : System.getProperty("extras", "").split(",")) {
                String[] kv = extra.split("=", 2);
                if (kv.length == 2) {
                    if (kv[1].matches("-?\\d+")) {
                        intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                    } else {
                        intent.putExtra(kv[0], kv[1]);
                    }
                }
            }
            Activity activity = Robolectric.buildActivity(screenClass, intent).setup().get();
            for (int i = 0; i < 30; i++) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
            print(activity.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            ImageView image = (ImageView) view;
            System.out.println("  [picture " + image.getDrawable().getIntrinsicWidth() + "x"
                    + image.getDrawable().getIntrinsicHeight() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
