/*
 * Drives the recording download service only through broadcasts and checks what follows in the
 * live_vod table, in the downloaded files and in the list the service broadcasts back. Before each
 * test the local server is started and rows rec001 and rec002 are inserted, and then the test
 * builds the service. The first test downloads both rows, compares the files with the served ones,
 * reads the list, rejects an empty id and deletes one recording. The second keeps one download
 * hanging so that it can stop a queued one, then checks that a new service resumes the unfinished
 * download.
 */
package com.solvito.tiku.service;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.solvito.Wait;
import com.solvito.stubs.LocalServer;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
    /**
     * Status strings the service writes to the table: FINISH once a file is complete, PREPARE
     * while rec001 waits on the silent server in the second test.
     */
    private static final String FINISH = "3", PREPARE = "100";

    private final Application app = RuntimeEnvironment.getApplication();
    private DatabaseUtil db;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        db = new DatabaseUtil(app);
        for (String id : new String[]{"rec001", "rec002"}) {
            // Only vodId is set, and the second test expects a row the service never touched to
            // report an empty status.
            db.getWritableDatabase().execSQL("INSERT INTO live_vod (vodId) VALUES (?)", new Object[]{id});
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void send(String action, Intent extras) {
        // Bare action names get the live.vod prefix; idle runs the receivers queued on the main
        // looper, so effects are visible when send returns.
        app.sendBroadcast(extras.setAction("com.solvito.xueli.tiku.live.vod." + action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String status(String id) {
        return db.queryByVodId(id).status;
    }

    @SuppressWarnings("unchecked")
    private List<VodDownEntity> lastList() {
        // Scans newest first because each notifyWTKlist broadcast carries the whole list and only
        // the latest reflects the current state; gives null if none was sent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().equals("com.solvito.xueli.tiku.live.vod.notifyWTKlist")) {
                return (List<VodDownEntity>) sent.get(i).getSerializableExtra("vodentity");
            }
        }
        return null;
    }

    @Test
    public void downloadsTwoRecordingsOneAfterAnotherAndDeletesOne() throws Exception {
        ServiceController<LiveDownloadService> controller = Robolectric.buildService(LiveDownloadService.class).create();
        send("add", new Intent().putExtra("vodId", "rec001"));
        send("add", new Intent().putExtra("vodId", "rec002"));
        Wait.until(() -> FINISH.equals(status("rec001")) && FINISH.equals(status("rec002")));
        for (String id : new String[]{"rec001", "rec002"}) {
            // Each downloaded file, found through the localPath the service stored, must match
            // byte for byte the file the server sent from stubs/data/www/vod.
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/www/vod", id)),
                    Files.readAllBytes(Paths.get(db.queryByVodId(id).localPath)));
        }

        send("notifylist.service", new Intent());
        List<VodDownEntity> list = lastList();
        assertEquals(2, list.size());
        for (VodDownEntity entity : list) {
            assertEquals(100, entity.getnPercent);
            // getnPercent and getnLength are fields here; 98304 is the length each served file is
            // expected to have.
            assertEquals(98304, entity.getnLength);
        }

        send("add", new Intent().putExtra("vodId", ""));
        // An empty vodId is refused with a toast saying the argument passed in is empty.
        assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());

        // The path is read before the delete so that the file can be checked afterwards.
        String path = db.queryByVodId("rec001").localPath;
        send("delete", new Intent().putStringArrayListExtra("vodlist", new ArrayList<>(Arrays.asList("rec001"))));
        // The delete triggers a fresh list broadcast that holds only rec002.
        assertEquals(1, lastList().size());
        assertEquals("rec002", lastList().get(0).getDownloadId);
        assertFalse(new File(path).exists());
        controller.destroy();
    }

    @Test
    public void stopsAQueuedRecordingAndResumesAnUnfinishedOneOnCreate() throws Exception {
        // A server that never answers keeps rec001 downloading.
        ServerSocket silent = new ServerSocket(0);
        // The stub downloader reads stubs.server as its base URL; a socket that listens but never
        // replies leaves rec001's request hanging.
        System.setProperty("stubs.server", "http://localhost:" + silent.getLocalPort());
        ServiceController<LiveDownloadService> controller = Robolectric.buildService(LiveDownloadService.class).create();
        try {
            send("add", new Intent().putExtra("vodId", "rec001"));
            send("add", new Intent().putExtra("vodId", "rec002"));
            Wait.until(() -> PREPARE.equals(status("rec001")));
            send("add", new Intent().putExtra("vodId", "rec002"));
            // A second add of a recording that is already queued is refused with a toast saying it
            // is already in the download queue.
            assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
            // rec002 never started: the downloader lists it stopped, its row keeps no status.
            send("stop", new Intent().putExtra("vodId", "rec002"));
            assertEquals(4, lastList().stream().filter(e -> e.getDownloadId.equals("rec002")).findFirst().get().getnStatus);
            assertEquals("", status("rec002"));
            // The service is destroyed while rec001 is still hanging in PREPARE.
            controller.destroy();
        } finally {
            silent.close();
            // Clearing the property sends later downloads back to the local server on port 18080.
            System.clearProperty("stubs.server");
        }

        // rec001 was still downloading when the service went: a new service resumes it.
        Robolectric.buildService(LiveDownloadService.class).create();
        Wait.until(() -> FINISH.equals(status("rec001")));
        // rec002 was stopped before it started, so the new service does not resume it.
        assertEquals("", status("rec002"));
        assertTrue(new File(db.queryByVodId("rec001").localPath).exists());
    }
}
