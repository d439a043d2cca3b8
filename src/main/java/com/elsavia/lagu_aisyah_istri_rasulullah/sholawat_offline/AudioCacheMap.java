/*
 * Holds cache entries keyed by source URI in a LinkedHashMap in insertion order, caps their number
 * and deletes the file of each entry it drops. Writers go through item(), which makes a missing
 * entry, so every setter also creates one. Readers answer "" or a fresh CacheItem for an unknown
 * key and never add one. save writes one tab-separated line per entry in map order, and load reads
 * them back in that order, so the eldest entry stays eldest across a restart.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.content.Context;

import com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.CacheItem.CacheStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache entries by URI, eldest first. Past its size the map drops its eldest entry and
 * deletes that entry's file. Its methods are synchronized, since the service changes a map on the
 * main thread while the saver and the updater write it on their worker threads.
 */
public class AudioCacheMap {
    /** Told when the map dropped an entry and deleted its file. */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    /** An empty map that AudioCacheService takes for no map at all. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Told each time setStatus or setStatusWithProgress changes an entry. */
    public StatusCallback statusCallback;
    /**
     * Public and not final, so it can be set after construction; removeEldestEntry reads it
     * through the outer instance at each drop.
     */
    public DeleteCallback deleteCallback;

    /**
     * Uses the default insertion order: get does not move an entry, and putting an existing key
     * keeps its place, so the eldest is the first key put.
     */
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * @param maxSize The most entries the map holds.
     * @param deleteCallback Told when an entry is dropped; may be null.
     */
    public AudioCacheMap(final int maxSize, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put. With maxSize 2, a third new key makes the size 3 and
                // drops the first key put. With maxSize 0, as in EMPTY, each new entry is dropped
                // at once.
                if (size() <= maxSize) return false;
                // Only an entry whose file exists has something to delete.
                String path = eldest.getValue().path;
                File f = new File(path);
                // item() puts an entry with an empty path before its path is set, so an entry
                // dropped at once has no file to delete.
                if (path.length() > 0 && f.exists()) {
                    boolean success = f.delete();
                    if (AudioCacheMap.this.deleteCallback != null)
                        AudioCacheMap.this.deleteCallback.onDelete(eldest.getKey(), path, success);
                }
                // The entry is dropped whether or not a file was deleted; the callback hears only
                // of real delete attempts, with their result.
                return true;
            }
        };
    }

    /** The entry for key, made when there is none. */
    private CacheItem item(String key) {
        // Not synchronized: it is reached only from the synchronized methods and from load, on a
        // map no other thread holds yet.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Set the status of an entry, made when there is none, and tell statusCallback.
     */
    public synchronized void setStatus(String key, CacheStatus status) {
        item(key).status = status;
        if (statusCallback != null) statusCallback.onStatusChanged(key, status);
    }

    /**
     * Set the downloaded flag of an entry, made when there is none.
     */
    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /**
     * Set the download progress of an entry, made when there is none.
     */
    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Set the progress and the status of an entry, made when there is none, and tell
     * statusCallback.
     */
    public synchronized void setStatusWithProgress(String key, int progress, CacheStatus status) {
        item(key).progress = progress;
        // setStatus takes the same lock again, which Java allows; progress is written first so
        // statusCallback sees the new value.
        setStatus(key, status);
    }

    /**
     * @return The status of the entry, READY when there is none.
     */
    public synchronized CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * @return The entry, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is new on each call and is not put in the map, so writing to it changes
        // nothing.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * @return True if the entry was downloaded and its file exists.
     */
    public synchronized boolean isAvailable(String key) {
        CacheItem item = items.get(key);
        // An entry whose file was removed from disk reads as not available, even with downloaded
        // still true.
        return item != null && item.downloaded && new File(item.path).exists();
    }

    public synchronized boolean containsEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * @return The path of the entry's file, or "" when there is none.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /**
     * @return The path the entry's file is downloaded to before it is complete, or "" when the
     * entry has no path.
     */
    public synchronized String getTempPath(String key) {
        String path = getFilePath(key);
        // For a path "/c/audio_cache/abc" this gives "/c/audio_cache/abc.tmp", the same name
        // FileDownloader writes to before renaming.
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /**
     * @return A path in getDirectory() named from the URI, the same for the same URI.
     */
    public String createTempPath(String key) {
        // Not synchronized because it reads no entry; nameUUIDFromBytes gives a name-based UUID,
        // so one URI always maps to one file name.
        return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
    }

    /**
     * Set the path of an entry's file, made when there is none.
     */
    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * @return The folder of the downloaded files: "audio_cache" in java.io.tmpdir, which Android
     * sets to the app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * Take over the downloaded entries of another map, replacing entries of the same keys.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Locks this map and then other, so other's entries cannot change while they are copied.
        // The CacheItem objects are shared, not copied, and each put can drop this map's eldest
        // entry and delete its file.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                if (e.getValue().downloaded) items.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Save the entries to the app's file of that name, as lines of key, path, downloaded flag and
     * status, separated by tabs.
     */
    public synchronized void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (Writer w = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                // An entry with path "/c/x", downloaded and DOWNLOADED becomes the line
                // "key\t/c/x\ttrue\tDOWNLOADED".
                w.write(e.getKey() + "\t" + item.path + "\t" + item.downloaded + "\t" + item.status.name() + "\n");
            }
        }
    }

    /**
     * Read a map saved with save, of the default cache size and with no callbacks.
     * @throws java.io.FileNotFoundException if there is no such file.
     * @throws IOException on a line that does not hold four fields.
     * @throws IllegalArgumentException on an unknown status.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                // The limit -1 keeps trailing empty fields, so "u\t\tfalse\tREADY" gives four
                // fields with an empty path; an empty line gives one field and fails.
                String[] fields = line.split("\t", -1);
                if (fields.length != 4) throw new IOException("Bad cache map line: " + line);
                // Goes through put, so a file with more lines than the default size drops its
                // earliest entries as it is read and deletes their files.
                CacheItem item = cache.item(fields[0]);
                item.path = fields[1];
                // parseBoolean gives false for anything other than "true", in any letter case.
                item.downloaded = Boolean.parseBoolean(fields[2]);
                item.status = CacheStatus.valueOf(fields[3]);
            }
        }
        return cache;
    }
}
