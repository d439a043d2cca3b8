/*
 * A Runnable for the failure path of reading track info: it dismisses dialog 3 and shows a long
 * toast, leaving the info fields and infoAvailable unchanged.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1585895377_f5ea4dabbc outer;

    TrackInfoErrorTask(Audioplayer_1585895377_f5ea4dabbc outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed first, as on the success paths.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
