package com.solvito.newer.tiku.util;

import android.media.MediaPlayer;

// Holds the player of the app's "KaoBa" audio, which screens outside this part of the app start.
public class KaoBaPlayManager {
    private static MediaPlayer player;

    public static void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }
}
