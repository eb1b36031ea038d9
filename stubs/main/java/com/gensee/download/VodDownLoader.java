// Stand-in for the live-class SDK's downloader of recordings, which no registry serves. It fetches
// <server>/vod/<id> over HTTP, where the server is the system property "stubs.server" (by default
// the local server from stubs/ on this machine), one recording at a time, into the app's folder,
// and calls its listener on the main thread.
package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VodDownLoader {
    public interface OnDownloadListener {
        void onDLPrepare(String downLoadId);

        void onDLStart(String downLoadId);

        void onDLPosition(String downLoadId, int percent);

        void onDLFinish(String downLoadId, String localPath);

        void onDLStop(String downLoadId);

        void onDLError(String downLoadId, int errorCode);
    }

    // The list outlives a released downloader, so that the next one can resume it.
    private static final List<VodDownLoadEntity> entities = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OnDownloadListener listener;
    private final File folder;
    private final LinkedList<VodDownLoadEntity> queue = new LinkedList<>();
    private VodDownLoadEntity running;
    private boolean autoDownloadNext;
    private volatile boolean released;

    private VodDownLoader(OnDownloadListener listener, File folder) {
        this.listener = listener;
        this.folder = folder;
    }

    // folder: where recordings go; null for the app's own folder.
    public static VodDownLoader instance(Context context, OnDownloadListener listener, String folder) {
        return new VodDownLoader(listener, folder != null ? new File(folder) : context.getExternalFilesDir("vod"));
    }

    public void setAutoDownloadNext(boolean autoDownloadNext) {
        this.autoDownloadNext = autoDownloadNext;
    }

    public List<VodDownLoadEntity> getDownloadList() {
        synchronized (entities) {
            return new ArrayList<>(entities);
        }
    }

    // 0 queued, 1 already queued or downloading, 3 the folder can't be written, 5 no id.
    public synchronized int download(String downLoadId) {
        if (downLoadId == null || downLoadId.isEmpty()) {
            return 5;
        }
        VodDownLoadEntity entity = find(downLoadId);
        if (entity != null && (entity == running || queue.contains(entity))) {
            return 1;
        }
        if (folder == null || !(folder.isDirectory() || folder.mkdirs()) || !folder.canWrite()) {
            return 3;
        }
        if (entity == null) {
            entity = new VodDownLoadEntity(downLoadId);
            synchronized (entities) {
                entities.add(entity);
            }
        }
        entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
        queue.add(entity);
        if (running == null) {
            next();
        }
        return 0;
    }

    public synchronized void stop(String downLoadId) {
        VodDownLoadEntity entity = find(downLoadId);
        if (entity == running && entity != null) {
            entity.cancel = "stop";
        } else if (entity != null && queue.remove(entity)) {
            entity.nStatus = VodDownLoadStatus.STOP.getStatus();
            post(() -> listener.onDLStop(downLoadId));
        }
    }

    public synchronized void delete(List<String> downLoadIds) {
        for (String id : downLoadIds) {
            VodDownLoadEntity entity = find(id);
            if (entity == null) {
                continue;
            }
            queue.remove(entity);
            synchronized (entities) {
                entities.remove(entity);
            }
            if (entity == running) {
                entity.cancel = "delete";
            } else {
                new File(folder, id).delete();
            }
        }
    }

    // Ends the running download and forgets the queue; the entries keep their status.
    public synchronized void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
        queue.clear();
        if (running != null) {
            running.cancel = "release";
        }
    }

    private VodDownLoadEntity find(String downLoadId) {
        synchronized (entities) {
            for (VodDownLoadEntity entity : entities) {
                if (entity.downLoadId.equals(downLoadId)) {
                    return entity;
                }
            }
        }
        return null;
    }

    private synchronized void next() {
        running = queue.poll();
        if (running != null) {
            final VodDownLoadEntity entity = running;
            entity.cancel = null;
            new Thread(() -> fetch(entity)).start();
        }
    }

    private synchronized void done(VodDownLoadEntity entity) {
        if (running == entity) {
            running = null;
            if (autoDownloadNext) {
                next();
            }
        }
    }

    private void fetch(VodDownLoadEntity entity) {
        String id = entity.downLoadId;
        File file = new File(folder, id);
        entity.nStatus = VodDownLoadStatus.BEGIN.getStatus();
        entity.nPercent = 0;
        post(() -> listener.onDLPrepare(id));
        String server = System.getProperty("stubs.server", "http://localhost:18080");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(server + "/vod/" + id).openConnection();
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                fail(entity, code);
                return;
            }
            entity.nLength = conn.getContentLengthLong();
            entity.nStatus = VodDownLoadStatus.START.getStatus();
            post(() -> listener.onDLStart(id));
            long read = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    if (entity.cancel != null) {
                        break;
                    }
                    out.write(buf, 0, n);
                    read += n;
                    int percent = entity.nLength > 0 ? (int) (read * 100 / entity.nLength) : 0;
                    if (percent != entity.nPercent) {
                        entity.nPercent = percent;
                        post(() -> listener.onDLPosition(id, percent));
                    }
                }
            }
            if ("stop".equals(entity.cancel)) {
                entity.nStatus = VodDownLoadStatus.STOP.getStatus();
                post(() -> listener.onDLStop(id));
            } else if ("delete".equals(entity.cancel)) {
                file.delete();
            } else if ("release".equals(entity.cancel)) {
                entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
            } else {
                entity.nPercent = 100;
                entity.nStatus = VodDownLoadStatus.FINISH.getStatus();
                post(() -> listener.onDLFinish(id, file.getAbsolutePath()));
            }
        } catch (IOException e) {
            if ("release".equals(entity.cancel)) {
                entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
            } else {
                fail(entity, -1);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            done(entity);
        }
    }

    private void fail(VodDownLoadEntity entity, int errorCode) {
        entity.nStatus = VodDownLoadStatus.FAILED.getStatus();
        post(() -> listener.onDLError(entity.downLoadId, errorCode));
    }

    private void post(Runnable callback) {
        handler.post(() -> {
            if (!released) {
                callback.run();
            }
        });
    }
}
