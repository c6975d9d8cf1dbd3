package com.prisavel.app.car.util;

import android.media.MediaPlayer;

/**
 * One shared player for chat voice messages: playing a clip stops the one before it.
 */
public class MediaManager {

    private static MediaPlayer mediaPlayer;

    /**
     * Starts the file; the listener hears the end. A file that cannot be played is reported as
     * ended at once.
     */
    public static synchronized void playSound(String filePath, MediaPlayer.OnCompletionListener listener) {
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(listener);
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            MediaPlayer failed = mediaPlayer;
            mediaPlayer = null;
            failed.release();
            if (listener != null) {
                listener.onCompletion(failed);
            }
        }
    }

    /**
     * Stops and frees the player, if one is playing.
     */
    public static synchronized void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
