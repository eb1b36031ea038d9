// Stand-in for the video SDK's DWIjkMediaPlayer, which no registry serves. It plays through
// Android's MediaPlayer; a video id is resolved to <server>/video/<id>.mp4, where the server is
// the system property "stubs.server" (by default the local server from stubs/ on this machine).
package com.bokecc.sdk.mobile.play;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class DWIjkMediaPlayer implements IMediaPlayer {
    private final MediaPlayer player = new MediaPlayer();
    private int drmServerPort;
    // Like the SDK's player, a released one reads as stopped at 0 and refuses stop.
    private boolean released;

    /**
     * The port is only stored, and nothing in this stub reads it, because each video is fetched
     * straight from the file server; the SDK's player, unlike this stub, plays through the local
     * DRM server at this port.
     */
    public void setDRMServerPort(int port) {
        drmServerPort = port;
    }

    public void setVideoPlayInfo(String videoId, String userId, String apiKey, String verificationCode,
                                 Context context) {
        String server = System.getProperty("stubs.server", "http://localhost:18080");
        try {
            player.setDataSource(server + "/video/" + videoId + ".mp4");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        player.setOnPreparedListener(mp -> listener.onPrepared(this));
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        player.setOnCompletionListener(mp -> listener.onCompletion(this));
    }

    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        player.setOnBufferingUpdateListener((mp, percent) -> listener.onBufferingUpdate(this, percent));
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        player.setOnErrorListener((mp, what, extra) -> listener.onError(this, what, extra));
    }

    public void setDisplay(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    public void setAudioStreamType(int streamType) {
        player.setAudioStreamType(streamType);
    }

    public void prepareAsync() {
        player.prepareAsync();
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        if (released) {
            throw new IllegalStateException("stop: the player is released");
        }
        player.stop();
    }

    public void reset() {
        player.reset();
    }

    public void release() {
        released = true;
        player.release();
    }

    public boolean isPlaying() {
        return !released && player.isPlaying();
    }

    public long getDuration() {
        return released ? 0 : player.getDuration();
    }

    public long getCurrentPosition() {
        return released ? 0 : player.getCurrentPosition();
    }

    public void seekTo(long msec) {
        player.seekTo((int) msec);
    }
}
