/*
 * Wraps one MediaPlayer for the player screen. play sets the source, prepares synchronously and
 * starts, turning each failure into a status call on the listener instead of an exception. Calls
 * follow the order play, then toggle or the queries, then release once. The MediaPlayer and the
 * listener both come from PlayerFactory.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one file or URL over a MediaPlayer. Failures go to the factory's listener, naming the
 * source as the device that failed.
 */
public class PlayerEngine {
    private final MediaPlayer mediaPlayer;
    private final PlayerFactory.Listener listener;

    PlayerEngine(MediaPlayer mediaPlayer, PlayerFactory.Listener listener) {
        this.mediaPlayer = mediaPlayer;
        this.listener = listener;
    }

    /**
     * Opens the source, prepares it and starts playing. A source that cannot be opened is
     * reported as STATUS_SOURCE_FAILED, a failure while preparing or starting as
     * STATUS_PLAYER_FAILED.
     *
     * @param source a file path or a URL
     * @return whether playing started
     */
    public boolean play(String source) {
        // Opening is kept apart from preparing so the two failures get distinct codes. For
        // example, a missing file makes setDataSource throw IOException and yields
        // STATUS_SOURCE_FAILED, which is -3.
        try {
            mediaPlayer.setDataSource(source);
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            listener.onStatus(source, PlayerFactory.STATUS_SOURCE_FAILED);
            return false;
        }
        try {
            // prepare blocks the calling thread until the source is ready, which for a URL can
            // mean waiting on the network.
            mediaPlayer.prepare();
            mediaPlayer.start();
            return true;
        } catch (IOException | IllegalStateException e) {
            listener.onStatus(source, PlayerFactory.STATUS_PLAYER_FAILED);
            return false;
        }
    }

    /** Pauses a playing track, or resumes a paused one. */
    public void toggle() {
        if (mediaPlayer.isPlaying()) mediaPlayer.pause();
        else mediaPlayer.start();
    }

    /** @return whether the track is playing */
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /** @return the track's length in milliseconds */
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    /** @return the playing position in milliseconds */
    public int getPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    /** Runs the action on the main thread once the track has played to its end. */
    public void setOnFinished(final Runnable action) {
        // Replaces any earlier action, since MediaPlayer keeps a single completion listener.
        mediaPlayer.setOnCompletionListener(mp -> action.run());
    }

    /** Stops playing and frees the MediaPlayer; the engine cannot be used after this. */
    public void release() {
        mediaPlayer.release();
    }
}
