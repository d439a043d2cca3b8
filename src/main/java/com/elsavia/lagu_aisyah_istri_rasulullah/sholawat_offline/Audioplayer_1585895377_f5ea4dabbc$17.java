package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

/**
 * Fills the outer info fields for the captured item when its track info arrives, then shows dialog
 * 2.
 */
final class Audioplayer_1585895377_f5ea4dabbc$17 implements TrackInfoListener {
    final Audioplayer_1585895377_f5ea4dabbc outer;
    final AudioItem item;

    Audioplayer_1585895377_f5ea4dabbc$17(Audioplayer_1585895377_f5ea4dabbc outer2, AudioItem audioItem) {
        this.outer = outer2;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo mediaMetadataCompat) {
        outer.removeDialog(3);
        outer.hideTrackSeekFinished();
        outer.infoTitle = this.item.title;
        // With no metadata, artist, album and genre fall back to empty strings. Title and path
        // always come from the item.
        if (mediaMetadataCompat != null) {
            outer.infoArtist = mediaMetadataCompat.artist;
            outer.infoAlbum = mediaMetadataCompat.album;
            outer.infoGenre = mediaMetadataCompat.genre;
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
        outer.unzipTaskPerformed();
        outer.showDialog(2);
    }
}
