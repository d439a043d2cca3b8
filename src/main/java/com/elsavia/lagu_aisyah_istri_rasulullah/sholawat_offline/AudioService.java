package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

/** SKELETON: to be written. */
final class AudioService {
    static void onPlaylistLoaded(Playlist playlist) { }
    static void onPlaylistExpanded(Playlist playlist) { }
}
