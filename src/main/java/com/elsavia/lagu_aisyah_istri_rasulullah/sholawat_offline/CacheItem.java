package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

/** SKELETON: to be written. One cache entry. */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean downloaded;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    public static CacheItem empty() { return new CacheItem(); }
}
