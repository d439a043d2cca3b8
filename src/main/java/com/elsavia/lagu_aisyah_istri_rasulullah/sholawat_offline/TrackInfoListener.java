package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

/** Told when a track's info has been read. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
