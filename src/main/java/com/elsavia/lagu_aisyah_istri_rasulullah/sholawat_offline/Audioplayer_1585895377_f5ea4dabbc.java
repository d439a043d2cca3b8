package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.app.Activity;

/** SKELETON: to be written. The player screen. */
public class Audioplayer_1585895377_f5ea4dabbc extends Activity {
    String errorDevice;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean infoAvailable;

    void handleNewPlayer(AudioItem item, PlayerEngine player) { }
    void hideTrackSeekFinished() { }
    void refreshPlayPauseUI() { }
    void unzipTaskPerformed() { }
}
