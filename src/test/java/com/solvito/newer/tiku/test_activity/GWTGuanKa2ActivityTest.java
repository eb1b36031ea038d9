/*
 * Drives GWTGuanKa2Activity under Robolectric against a local server. It checks what the level
 * screen shows, which screens its three steps open, and how the step 2 video player reacts to
 * touches, keys and the lifecycle. It also checks which start and over reports reach the server.
 * Each test opens the screen through open, which waits until the loading dialog closes, and the
 * test records the page of every GWTBusMsg it receives over EventBus. Clicks go through click,
 * which moves the clock forward so the double-click guard lets each one through.
 */
package com.solvito.newer.tiku.test_activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bokecc.sdk.mobile.play.DWIjkMediaPlayer;
import com.solvito.Wait;
import com.solvito.newer.tiku.bean.GWTBusMsg;
import com.solvito.stubs.LocalServer;
import com.solvito.tiku.activity.DisplayPapersActivity;
import com.solvito.tiku.live.vod.GWTPDF1Activity;
import com.solvito.tiku.util.InfoManager;
import com.solvito.tiku.util.NO2Click;
import com.solvito.xueli.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GWTGuanKa2ActivityTest {
    /**
     * Media info is registered under this address, so the shadowed player knows the video's length
     * only if the screen plays exactly this URL.
     */
    private static final String VIDEO = "http://localhost:18080/video/EAA7F438FA54D5EF63835A29B2A11961.mp4";

    private LocalServer server;
    private ActivityController<GWTGuanKa2Activity> controller;
    private GWTGuanKa2Activity activity;
    /**
     * JUnit makes a new instance for each test, so this list starts empty each time.
     */
    private final List<Integer> pages = new ArrayList<>();

    /**
     * With the default thread mode, this runs on the thread that posts.
     */
    @Subscribe
    public void onEvent(GWTBusMsg msg) {
        pages.add(msg.getPage());
    }

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        // Each test starts the clock anew; the last click of the one before must not count.
        ReflectionHelpers.setStaticField(NO2Click.class, "lastClickTime", -1000L);
        // Registered before open, so the message the screen posts while loading is caught.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        server.stop();
        EventBus.getDefault().unregister(this);
        // controller is set only by open, which every test calls.
        controller.pause().stop().destroy();
    }

    private void open(int taskLevelId, String title, int status) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GWTGuanKa2Activity.class)
                .putExtra("TaskLevelId", taskLevelId).putExtra("status", status);
        // Left out when null, so the screen falls back to its own header.
        if (title != null) {
            intent.putExtra("title", title);
        }
        // setup takes the screen through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(GWTGuanKa2Activity.class, intent).setup();
        activity = controller.get();
        // mMyDialog is read by reflection; Wait.until runs the looper until the dialog hides or
        // ten seconds pass.
        Wait.until(() -> !((Dialog) ReflectionHelpers.getField(activity, "mMyDialog")).isShowing());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Clicks come a second apart, so that none is taken for a double click.
    private void click(int id) {
        // One second is well past NO2Click's 500 ms window, and idleFor moves the clock that
        // Robolectric gives SystemClock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
        // Runs whatever the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DWIjkMediaPlayer player() {
        return ReflectionHelpers.getField(activity, "player");
    }

    /**
     * Sends a down, two moves of dx and dy, and an up, 10 ms apart. With dx and dy at zero it is a
     * tap; otherwise the finger ends two steps away, so drag(100, 100, 50, 0) ends at x 200.
     */
    private void drag(float x, float y, float dx, float dy) {
        View surface = activity.findViewById(R.id.surfaceView1);
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + 2 * dx, y + 2 * dy, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + 2 * dx, y + 2 * dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheLevelsThreeStepsAndLeavesByBack() throws Exception {
        open(1, "第一关", 0);
        assertEquals("第一关", text(R.id.header_title));
        assertEquals("阅读讲义", text(R.id.title1));
        assertEquals("观看视频", text(R.id.title2));
        assertEquals("完成试卷", text(R.id.title3));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_layout).getVisibility());
        // Exactly one GWTBusMsg, with page 1, is posted while the level loads.
        assertEquals(List.of(1), pages);
        click(R.id.back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnknownLevelShowsTheEmptyLayoutUnderTheRewardTitle() throws Exception {
        open(9, null, 2);
        assertEquals("奖励关卡", text(R.id.header_title));
        assertEquals(View.GONE, activity.findViewById(R.id.scroll_view).getVisibility());
        // An unknown level posts no GWTBusMsg.
        assertTrue(pages.isEmpty());
        // With no full-screen video showing, back finishes the screen at once.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stepOneShowsThePdfAndReportsTheStepStartedAndOver() throws Exception {
        open(1, "第一关", 0);
        click(R.id.study1);
        // Takes the intent the click started, removing it from the shadow's queue.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GWTPDF1Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals("阅读讲义", intent.getStringExtra("Title"));
        // The default of true makes this fail when the extra is missing, not only when it is true.
        assertFalse(intent.getBooleanExtra("isJiangli", true));
        // The start report follows the click, before the PDF screen exists.
        Wait.until(() -> server.reports.contains("start 1 1"));

        // Built from the very intent the click sent; the served PDF has two pages.
        GWTPDF1Activity pdf = Robolectric.buildActivity(GWTPDF1Activity.class, intent).setup().get();
        LinearLayout pdfPages = pdf.findViewById(R.id.pdf_pages);
        Wait.until(() -> pdfPages.getChildCount() == 2);
        assertEquals("阅读讲义", ((TextView) pdf.findViewById(R.id.header_title)).getText().toString());
        // The over report follows the message the PDF screen posts once its pages are shown.
        Wait.until(() -> server.reports.contains("over 1 1 0"));

        // Opened as a reward, the start is reported only once the PDF is shown.
        server.reports.clear();
        // putExtra changes the same intent object, which now carries isJiangli set to true.
        Robolectric.buildActivity(GWTPDF1Activity.class, intent.putExtra("isJiangli", true)).setup();
        Wait.until(() -> server.reports.contains("start 1 1") && server.reports.contains("over 1 1 0"));
    }

    @Test
    public void stepThreeOpensThePaperAndBusMessagesReportStepsOver() throws Exception {
        open(1, "第一关", 0);
        click(R.id.study3);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DisplayPapersActivity.class.getName(), intent.getComponent().getClassName());
        Bundle extras = intent.getExtras();
        // The default of -1 proves the extra is present; 0 is AccountInfo's starting subject id.
        assertEquals(0, extras.getInt("SubjectID", -1));
        assertEquals(501, extras.getInt("PaperId"));
        assertEquals(2, extras.getInt("ExamType"));
        assertEquals("PaperResult", extras.getString("ParseMark"));
        DisplayPapersActivity paper = Robolectric.buildActivity(DisplayPapersActivity.class, intent).setup().get();
        // DisplayPapersActivity's only view is a TextView holding DisplayTitle, here the step's
        // title.
        assertEquals("完成试卷", ((TextView) ((ViewGroup) paper.findViewById(android.R.id.content)).getChildAt(0)).getText());
        Wait.until(() -> server.reports.contains("start 1 3"));

        // Page 2, type 3 and paper id 77 should give an over report for step 3 that carries 77.
        EventBus.getDefault().post(new GWTBusMsg(2, 3, 0, "", 0, "77"));
        // Type 2 with id 0 reports step 2 over.
        EventBus.getDefault().post(new GWTBusMsg(2, 2, 0, "", 0, "0"));
        Wait.until(() -> server.reports.contains("over 1 3 77") && server.reports.contains("over 1 2 0"));
    }

    @Test
    public void stepTwoPlaysTheVideoFullScreenWithItsControls() throws Exception {
        // A 120 s video with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(120000, 0));
        open(1, "第一关", 0);
        click(R.id.study2);
        assertTrue(player().isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // 120000 ms formatted as minutes and seconds.
        assertEquals("02:00", text(R.id.videoDuration));
        Wait.until(() -> server.reports.contains("start 1 2"));

        // Moving the clock 30 s lets the shadowed video play for 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Wait.until(() -> text(R.id.playDuration).equals("00:30"));
        SeekBar bar = activity.findViewById(R.id.skbProgress);
        // A value of 250 at a quarter of the video implies a bar of 1000 steps: 30000 / 120000 *
        // 1000 = 250.
        assertEquals(250, bar.getProgress());

        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        // Progress 500 of 1000 maps to 60000 ms of the 120000.
        seek.onProgressChanged(bar, 500, true);
        seek.onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
        // The 100 ms tolerance allows for clock movement.
        assertEquals(60000, player().getCurrentPosition(), 100);
        // A drag to the right of 50 px after the first move seeks 1.5 s forward.
        drag(100, 100, 50, 0);
        assertEquals(61500, player().getCurrentPosition(), 100);
        // A tap hides the controls, the next shows them.
        drag(100, 100, 0, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.playerBottomLayout).getVisibility());
        drag(100, 100, 0, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playerBottomLayout).getVisibility());
        // A drag up on the left half raises the volume.
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Set to 5 first, so the rise of 4 steps after the 80 px upward drag can be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        drag(50, 300, 0, -40);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Android's player refuses prepareAsync once prepared, as the play button expects.
        MediaPlayer media = ReflectionHelpers.getField(player(), "player");
        shadowOf(media).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // The first click pauses the playing video, and the second plays it again.
        click(R.id.ImagePlay);
        assertFalse(player().isPlaying());
        click(R.id.ImagePlay);
        assertTrue(player().isPlaying());

        // Leaving the screen keeps the position and pauses the video; coming back plays it on.
        long position = player().getCurrentPosition();
        // Pause then stop is the order Android uses when the screen is left.
        controller.pause().stop();
        // Pausing stores play state 1 and the current position in InfoManager.
        assertEquals(1, InfoManager.getInstance().getPlayState());
        assertEquals(position, InfoManager.getInstance().getPlayCurrentTime());
        assertFalse(player().isPlaying());
        controller.start().resume();
        assertTrue(player().isPlaying());

        // play_back leaves full screen: the video area hides and portrait orientation returns.
        click(R.id.play_back);
        assertEquals(View.GONE, activity.findViewById(R.id.rl).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The hidden video's surface goes away after the player was released.
        activity.surfaceDestroyed(((SurfaceView) activity.findViewById(R.id.surfaceView1)).getHolder());
        // The over report for step 2 comes once the video has been closed.
        Wait.until(() -> server.reports.contains("over 1 2 0"));
    }

    @Test
    public void aPlayerErrorToastsAndBackLeavesFullScreenBeforeTheScreen() throws Exception {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(120000, 0);
        // Error what 1, extra 0, at 1 s into playback.
        info.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), info);
        open(1, "第一关", 0);
        click(R.id.study2);
        // Two seconds on the clock carry playback past the error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("播放出错", ShadowToast.getTextOfLatestToast());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back only leaves full screen and reports step 2 over.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.rl).getVisibility());
        Wait.until(() -> server.reports.contains("over 1 2 0"));
        // The second back, with no video showing, finishes the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
