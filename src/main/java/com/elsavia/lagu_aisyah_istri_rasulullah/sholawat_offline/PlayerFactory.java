package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

/** SKELETON: to be written. */
public final class PlayerFactory {
    public interface Listener {
        void onPlayerCreated(PlayerEngine player);
        void onStatus(String device, int status);
    }
}
