/*
 * Declares the cache calls a bound client makes, keyed by an audio source URI: finding a cached
 * copy and its temporary file, starting, queueing, cancelling and deleting downloads, and choosing
 * or merging the saved cache-map file.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.app.PendingIntent;

/**
 * The audio cache calls that a bound client makes on {@link AudioCacheService}.
 */
public interface AudioCacheApi {
    boolean download(String fromUri, boolean force, boolean autoplay, PendingIntent srcIntent);
    boolean queueDownload(String fromUri);
    void cancelDownload(String fromUri);
    boolean deleteCache(String fromUri);
    void setCurrentFile(String filename);
    void mergeCache(String filename);
    CacheItem getCacheItem(String fromUri);
    boolean isAvailable(String fromUri);
    boolean containsEntry(String fromUri);
    String getFilePath(String fromUri);
    String getTempPath(String fromUri);
    String getCacheDirectory();
}
