/*
 * Opens the picture preview screen on a picture served by the local test server, zooms it through
 * the PhotoView attacher on its ImageView, and checks two taps: one on the picture keeps the
 * screen open, and one beside it finishes the screen with the right-out animation. Each test
 * starts the server first, and tearDown destroys the shared image loader before it stops the
 * server.
 */
package com.solvito.tiku.picture;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvito.Wait;
import com.solvito.newer.tiku.ExamApplication;
import com.solvito.stubs.LocalServer;
import com.solvito.xueli.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import uk.co.senab.photoview.PhotoViewAttacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewPictureActivityTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // LocalServer.start binds localhost:18080 and serves other paths from stubs/data/www, so
        // the previewURL below reads stubs/data/www/files/picture.png.
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        // The image loader is a static field of ExamApplication, so it is torn down here rather
        // than with the activity.
        ExamApplication.imageLoader.destroy();
        server.stop();
    }

    @Test
    public void showsThePictureZoomsItAndClosesOnATapBesideIt() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewPictureActivity.class)
                .putExtra("previewURL", "http://localhost:18080/files/picture.png");
        PreviewPictureActivity activity = Robolectric.buildActivity(PreviewPictureActivity.class, intent).setup().get();
        ImageView photo = activity.findViewById(R.id.iv_photo);
        // The picture loads asynchronously, so the test polls until the ImageView has a touch
        // listener, which it later casts to PhotoViewAttacher, before it reads the drawable.
        Wait.until(() -> shadowOf(photo).getOnTouchListener() != null);
        assertEquals(320, photo.getDrawable().getIntrinsicWidth());

        TextView matrix = activity.findViewById(R.id.tv_current_matrix);
        // The matrix text is captured at the starting scale, so that zooming to 2x can be shown to
        // change it.
        String before = matrix.getText().toString();
        ((PhotoViewAttacher) shadowOf(photo).getOnTouchListener()).setScale(2f);
        assertNotEquals(before, matrix.getText().toString());

        // A tap on the picture itself is a photo tap and leaves the screen open.
        tap(photo, 160, 235);
        assertFalse(activity.isFinishing());
        // The picture is 400 px high at this zoom and centred in 470: y 10 lies above it.
        tap(photo, 160, 10);
        assertTrue(activity.isFinishing());
        // Finishing must also set right-out as the pending exit transition, read through the
        // activity's shadow.
        assertEquals(R.anim.animation_right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    /**
     * Sends a down and then an up 50 ms later at the same point, then idles the main looper for a
     * second, past Android's double-tap timeout, so that delayed single-tap callbacks run before
     * the caller asserts.
     */
    private static void tap(ImageView view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
