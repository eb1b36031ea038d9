/*
 * Drives the music play service by broadcasts and inspects its MediaPlayer, read by reflection
 * from the service's player field, through Robolectric's ShadowMediaPlayer. setUp registers all
 * four sources with a 200000 ms duration and then creates the service. The tests cover local
 * playback with pause, resume, seeks, a change of file, stop, an empty path and self-stop. They
 * also cover remote playback where seeks are held to the buffered part, and an analysis clip that
 * starts at an offset.
 */
package com.solvito.tiku.service;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.solvito.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
    private static final String LESSON1 = "/sdcard/music/lesson1.mp3";
    private static final String LESSON2 = "/sdcard/music/lesson2.mp3";
    private static final String REMOTE = "http://localhost:18080/audio/lesson3.mp3";
    private static final String SECURE = "https://localhost:18080/audio/lesson4.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MusicPlayService> controller;
    private MediaPlayer player;

    @Before
    public void setUp() {
        for (String path : new String[]{LESSON1, LESSON2, REMOTE}) {
            // MediaInfo takes a duration and a preparation delay, so these sources prepare as soon
            // as the looper runs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(200000, 0));
        }
        // A 1000 ms preparation delay keeps SECURE in PREPARING, because idle() does not advance
        // the clock.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECURE), new ShadowMediaPlayer.MediaInfo(200000, 1000));
        controller = Robolectric.buildService(MusicPlayService.class).create();
        // Later asserts use this one instance across changes of file, which relies on the service
        // reusing a single MediaPlayer.
        player = ReflectionHelpers.getField(controller.get(), "player");
    }

    private void send(Intent intent) {
        // The caller passes the bare action name, which is replaced here by the prefixed one; idle
        // then runs the service's receiver.
        app.sendBroadcast(intent.setAction("com.solvito.xueli.tiku.action." + intent.getAction()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the latest broadcast with that action, or null if none was sent.
     */
    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals("com.solvito.xueli.tiku.action." + action)) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void playsLocalFilesOneAfterAnotherAndAnswersEachAction() throws Exception {
        send(new Intent("PLAY").putExtra("newmediapath", LESSON1));
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(LESSON1), shadowOf(player).getDataSource());
        Wait.until(() -> lastBroadcast("PLAY_UPDATE_PROGRESS") != null);

        send(new Intent("PAUSE"));
        assertFalse(player.isPlaying());
        // newmedia false resumes the current source instead of loading a new one, so the data
        // source stays LESSON1.
        send(new Intent("PLAY").putExtra("newmedia", false));
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(LESSON1), shadowOf(player).getDataSource());

        // A local file can be sought anywhere inside its duration.
        send(new Intent("SEEKTO").putExtra("currentProgress", 150000));
        assertEquals(150000, player.getCurrentPosition());
        // 200000 equals the duration, so this seek is ignored and the position stays at 150000.
        send(new Intent("SEEKTO").putExtra("currentProgress", 200000));
        assertEquals(150000, player.getCurrentPosition());

        send(new Intent("PLAY").putExtra("newmediapath", LESSON2));
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(LESSON2), shadowOf(player).getDataSource());
        send(new Intent("STOP"));
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());

        send(new Intent("PLAY").putExtra("newmediapath", ""));
        // An empty path leaves the player IDLE with no source set.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());

        send(new Intent("PLAY_STOP_SERVICE"));
        // The service is expected to call stopSelf, which the service shadow records.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void remoteMediaIsPreparedThenSoughtOnlyInsideTheBufferedPart() throws Exception {
        // A secure web source is prepared in the background, like a plain one.
        send(new Intent("PLAY").putExtra("newmediapath", SECURE));
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(player).getState());
        send(new Intent("PLAY").putExtra("newmediapath", REMOTE));
        assertTrue(player.isPlaying());
        Intent prepared = lastBroadcast("PLAY_STATE");
        // PLAY_STATE 1 follows preparation and carries the 200000 ms duration.
        assertEquals(1, prepared.getIntExtra("playState", 0));
        assertEquals(200000, prepared.getIntExtra("playduration", 0));

        send(new Intent("SEEKTO").putExtra("currentProgress", 50000));
        // Before any buffering update, a seek to 50000 is refused and the position stays 0.
        assertEquals(0, player.getCurrentPosition());
        buffer(40);
        assertEquals(40, lastBroadcast("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));
        // At 40 percent, 40% of 200000 is 80000 ms buffered, so 90000 is refused and 50000 below
        // is accepted.
        send(new Intent("SEEKTO").putExtra("currentProgress", 90000));
        assertEquals(0, player.getCurrentPosition());
        send(new Intent("SEEKTO").putExtra("currentProgress", 50000));
        assertEquals(50000, player.getCurrentPosition());

        // From 50000, 150000 ms remain to the end at 200000; one more millisecond passes it, so
        // the shadow completes playback and the service broadcasts PLAY_STATE 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150001));
        assertEquals(4, lastBroadcast("PLAY_STATE").getIntExtra("playState", 0));
        controller.destroy();
    }

    @Test
    public void anAnalysisClipStartsAtItsOffsetAndWidensTheSeekRange() throws Exception {
        send(new Intent("PLAY").putExtra("newmediapath", REMOTE).putExtra("fromanaly", true)
                .putExtra("playduration", 100000).putExtra("playstartmills", 60000));
        // The clip starts at playstartmills, 60000, not at 0.
        assertEquals(60000, player.getCurrentPosition());
        // Unlike a plain remote play, the clip's PLAY_STATE carries no playduration extra.
        assertNull(lastBroadcast("PLAY_STATE").getExtras().get("playduration"));

        // 50% of 100000 + 60000 ms is buffered.
        buffer(50);
        send(new Intent("SEEKTO").putExtra("currentProgress", 70000));
        // 70000 lies between the 60000 start and the buffered limit, so the seek is accepted.
        assertEquals(70000, player.getCurrentPosition());
        // Destroyed while playing, the service's progress thread ends.
        Thread progress = ReflectionHelpers.getField(controller.get(), "workThread");
        controller.destroy();
        // Waits up to three seconds for the thread to notice the destroy before checking that it
        // has ended.
        progress.join(3000);
        assertFalse(progress.isAlive());
    }

    /**
     * Imitates a buffering update by calling the listener the service set on the MediaPlayer, read
     * from its private field, then idles so that the resulting broadcasts are sent.
     */
    private void buffer(int percent) {
        MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
        listener.onBufferingUpdate(player, percent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
