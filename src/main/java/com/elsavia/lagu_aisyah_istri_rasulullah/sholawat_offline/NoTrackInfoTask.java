/*
 * A Runnable that fills the outer player's info fields from the captured item alone, then shows
 * dialog 2. Title and path come from the item and the rest are empty, matching the null-info
 * branch of TrackInfoDialogListener.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

/**
 * Path for when no metadata is available. It sets the same fields as the track-info listener,
 * using empty strings for artist, album, genre and comment.
 */
final class NoTrackInfoTask implements Runnable {
    final Audioplayer_1585895377_f5ea4dabbc outer;
    final AudioItem item;

    NoTrackInfoTask(Audioplayer_1585895377_f5ea4dabbc outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideTrackSeekFinished();
        // Unlike TrackInfoDialogListener, this marks the info task finished before the info fields
        // are set.
        outer.infoTaskFinished();
        outer.infoTitle = this.item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = this.item.path;
        outer.refreshPlayPauseUI();
        // Set before showDialog(2) so the dialog sees the info as available.
        outer.infoAvailable = true;
        outer.showDialog(2);
    }
}
