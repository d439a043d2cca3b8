/*
 * Both callbacks replace the same static field, so the last playlist handed over wins, whether it
 * was loaded or expanded; nothing here copies or checks it.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

/** Keeps the playlist that the playlist managers hand over. */
final class AudioService {
    /** The playlist last handed over, or null. */
    static Playlist playlist;

    /** Called by a playlist manager once it has read a playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    /** Called by a playlist manager once it has expanded a playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
