/*
 * One eagerly made, process-wide holder of a playback position and a play state, kept as plain
 * ints without locking. The level test expects the position in milliseconds and state 1 after the
 * video screen pauses.
 */
package com.solvito.tiku.util;

public class InfoManager {
    private static final InfoManager instance = new InfoManager();
    private int playCurrentTime;
    private int playState;

    public static InfoManager getInstance() {
        return instance;
    }

    public int getPlayCurrentTime() {
        return playCurrentTime;
    }

    public void setPlayCurrentTime(int playCurrentTime) {
        this.playCurrentTime = playCurrentTime;
    }

    public int getPlayState() {
        return playState;
    }

    public void setPlayState(int playState) {
        this.playState = playState;
    }
}
