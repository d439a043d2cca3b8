/*
 * Connects PlayerFactory to the outer player for one item. The created engine goes to
 * handleNewPlayer with that item, and a failure stores the failing source in errorDevice.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

/**
 * Forwards a newly created player, together with the item captured at construction, to the outer
 * player.
 */
final class TrackPlayerListener implements PlayerFactory.Listener {
    final Audioplayer_1585895377_f5ea4dabbc outer;
    final AudioItem item;

    TrackPlayerListener(Audioplayer_1585895377_f5ea4dabbc outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onPlayerCreated(PlayerEngine newPlayer) {
        outer.handleNewPlayer(this.item, newPlayer);
    }

    @Override
    public final void onStatus(String device, int status) {
        // Only a source or player failure records the device in errorDevice. Other codes are
        // ignored.
        if (status == PlayerFactory.STATUS_SOURCE_FAILED || status == PlayerFactory.STATUS_PLAYER_FAILED) {
            // Only the latest failure is kept; a later one overwrites it.
            outer.errorDevice = device;
        }
    }
}
