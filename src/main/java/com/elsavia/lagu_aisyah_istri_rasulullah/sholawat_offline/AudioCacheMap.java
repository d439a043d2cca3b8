package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.CacheItem.CacheStatus;

/** SKELETON: to be written. */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusCallback statusCallback;
    public DeleteCallback deleteCallback;

    public AudioCacheMap(int size, DeleteCallback deleteCallback) { this.deleteCallback = deleteCallback; }

    public void setStatus(String key, CacheStatus status) { throw new UnsupportedOperationException(); }
    public void setDownloaded(String key, boolean downloaded) { throw new UnsupportedOperationException(); }
    public void setProgress(String key, int progress) { throw new UnsupportedOperationException(); }
    public void setStatusWithProgress(String key, int progress, CacheStatus status) { throw new UnsupportedOperationException(); }
    public CacheStatus getStatus(String key) { throw new UnsupportedOperationException(); }
    public CacheItem getItem(String key) { throw new UnsupportedOperationException(); }
    public boolean isAvailable(String key) { throw new UnsupportedOperationException(); }
    public boolean containsEntry(String key) { throw new UnsupportedOperationException(); }
    public String getFilePath(String key) { throw new UnsupportedOperationException(); }
    public String getTempPath(String key) { throw new UnsupportedOperationException(); }
    public String createTempPath(String key) { throw new UnsupportedOperationException(); }
    public void setPath(String key, String path) { throw new UnsupportedOperationException(); }
    public String getDirectory() { throw new UnsupportedOperationException(); }
    public void merge(AudioCacheMap other) { throw new UnsupportedOperationException(); }
}
