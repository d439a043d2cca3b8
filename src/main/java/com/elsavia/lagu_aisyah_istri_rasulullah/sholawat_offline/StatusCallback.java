/*
 * A callback for cache status changes: each call carries the entry's key and its new CacheStatus.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.CacheItem.CacheStatus;

/** Told each time a cache entry's status changes. */
public interface StatusCallback {
    void onStatusChanged(String key, CacheStatus status);
}
