/*
 * Completes the track-info flow when metadata arrives. It dismisses dialog 3 and stores title and
 * path from the captured item, plus the received fields, on the outer player. It then refreshes
 * the play/pause UI and shows dialog 2. The comment is always cleared, as TrackInfo carries none.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

/**
 * Fills the outer info fields for the captured item when its track info arrives, then shows dialog
 * 2.
 */
final class TrackInfoDialogListener implements TrackInfoListener {
    final Audioplayer_1585895377_f5ea4dabbc outer;
    final AudioItem item;

    TrackInfoDialogListener(Audioplayer_1585895377_f5ea4dabbc outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.hideTrackSeekFinished();
        outer.infoTitle = this.item.title;
        // With no metadata, artist, album and genre fall back to empty strings. Title and path
        // always come from the item.
        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoGenre = info.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoPath = this.item.path;
        outer.refreshPlayPauseUI();
        // Set before showDialog(2) so the dialog sees the info as available.
        outer.infoAvailable = true;
        // infoTaskFinished runs here after the fields are set, whereas NoTrackInfoTask calls it
        // before setting them.
        outer.infoTaskFinished();
        outer.showDialog(2);
    }
}
