/*
 * Plain mutable entry. A new one has an empty path, downloaded false, status READY and progress 0,
 * which is what AudioCacheMap.getItem returns for an unknown key.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

/**
 * One entry of the audio cache: where its file is, whether it was downloaded, its status and its
 * download progress.
 */
public class CacheItem {
    public enum CacheStatus { QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY }

    public String path = "";
    public boolean downloaded;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    /**
     * @return a new entry with no path, not downloaded, READY
     */
    public static CacheItem empty() { return new CacheItem(); }
}
