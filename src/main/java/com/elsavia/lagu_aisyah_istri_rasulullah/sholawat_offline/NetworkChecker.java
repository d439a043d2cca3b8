package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

/** SKELETON: to be written. */
public final class NetworkChecker {
    public static boolean isOnline() { throw new UnsupportedOperationException(); }
}
