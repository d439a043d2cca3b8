package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

/** Told when a track's info has been read. */
public interface TrackInfoListener {
    /** @param info the track's info, or null when the file has none */
    void onTrackInfo(TrackInfo info);
}
