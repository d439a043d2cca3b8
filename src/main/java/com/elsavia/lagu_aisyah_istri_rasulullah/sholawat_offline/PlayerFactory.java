/*
 * Single entry point for creating players. Each call builds a fresh MediaPlayer and wraps it in a
 * PlayerEngine bound to the same listener. The engine is handed back through onPlayerCreated
 * rather than as a return value, so one object hears of both the player and its later failures.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.media.MediaPlayer;

/**
 * Makes the players of the player screen and tells their listener of each player and of each
 * failure.
 */
public final class PlayerFactory {
    /** Status: the source (file path or URL) could not be opened. */
    public static final int STATUS_SOURCE_FAILED = -3;
    /** Status: the player failed while preparing or playing the source. */
    public static final int STATUS_PLAYER_FAILED = -1;

    /** Told of a new player and of the failures of the device it plays on. */
    public interface Listener {
        /** @param player the new player, not yet playing */
        void onPlayerCreated(PlayerEngine player);

        /**
         * @param device what failed, in words the user can read
         * @param status one of the STATUS_ codes
         */
        void onStatus(String device, int status);
    }

    /**
     * Private, so the class holds only static members and is never instantiated.
     */
    private PlayerFactory() {
    }

    /**
     * Makes a player over a new MediaPlayer and hands it to the listener, which also hears of its
     * failures.
     */
    public static void createPlayer(Listener listener) {
        // The listener is called synchronously, before createPlayer returns.
        listener.onPlayerCreated(new PlayerEngine(new MediaPlayer(), listener));
    }
}
