/*
 * Keeps one in-memory audio cache map active at a time, named by a cache file, and drives separate
 * loader, saver, downloader and updater services, learning of their results through local
 * broadcasts. Public calls and onStartCommand actions start those services with intents, and the
 * four inner receivers registered in onCreate apply their results to the active map and
 * rebroadcast events under the AudioCache action prefix. The fields currentFile, loadingFile,
 * savingFile and queuedFile, the pending download set and the activeDownloads counter are shared
 * by all of these paths. Unsaved changes are found by comparing lastChangeTime with lastSaveTime,
 * and a save starts when downloads drain, when the file is switched, on a SAVE_CACHE action and on
 * destroy. A static registry holds maps by file name so they can be looked up again after a switch
 * or a load.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound through onBind and also started with action intents; every callback runs on the main
 * thread, which is why the shared fields below are plain fields without locking.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Set in onCreate and used for every outgoing event and every receiver registration, so
     * nothing here may broadcast before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs of downloads this service still tracks. It is null when empty: addPending creates it
     * and the end handlers set it back to null once the last URI is removed, so reads go through
     * isPending.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * One builder reused for every download notification, so progress updates and foreground
     * starts all change the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of requests holding the service in the foreground. It is incremented by
     * startDownloadForeground and decremented when a tracked download ends or a request starts
     * nothing; whenever it drops to zero or below it is clamped to 0, changes are saved and the
     * foreground state is stopped.
     */
    private int activeDownloads;

    /**
     * Static, so maps registered here outlive a single service instance in the process; created
     * lazily on the first registerCache call.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;

    /**
     * Stamped on every status change of the active map, on a merge and on a load; compared with
     * lastSaveTime by hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Set only from saveStartTime when a save result is accepted. Both times start at 0, so
     * nothing counts as unsaved until the first change.
     */
    private long lastSaveTime;
    /** When the save in flight started; its SAVED result becomes lastSaveTime. */
    private long saveStartTime;
    /**
     * File name of the active map. It stays empty until setCurrentFile runs, and downloads are
     * tagged with it so their events can be routed back.
     */
    private String currentFile = "";
    /**
     * A load waiting to run after the save in flight; the saver receiver starts it once that save
     * ends in any way.
     */
    private String queuedFile = "";
    /**
     * File name of the load in flight; the loader receiver acts on CANCELLED, FILE_NOT_FOUND and
     * ERROR results only for this name. onCreate sets it to an empty string.
     */
    private String loadingFile;
    /**
     * File name of the save in flight; startSaving refuses a second save for the same name while
     * it is set.
     */
    private String savingFile;
    /**
     * Optional extra listener; statusCallback calls it after broadcasting, only when it is
     * non-null.
     */
    private StatusCallback statusListener;

    /**
     * Given to every map that becomes active, so deletions the map performs itself become DELETED
     * or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            // On failure the message is built from the unable_to_delete_file string resource with
            // the path filled in.
            if (success) broadcastDeleted(key, path);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Built during field initialization with the default size; onCreate replaces it only when it
     * is null or the shared EMPTY map.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    /**
     * Attached to whichever map is active. Because it stamps lastChangeTime, any status change,
     * even a progress-only one, marks the map as unsaved.
     */
    private StatusCallback statusCallback = new StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheStatus status) {
            // Stamped before broadcasting so a save started by a listener of this broadcast
            // already sees the change.
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so receivers must rebuild it with
            // CacheStatus.valueOf.
            i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.STATUS", status.name());
            i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FILE", key);
            broadcastManager.sendBroadcast(i);
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Get the default cache size.
     * @return The default cache size.
     */
    static int getDefaultCacheSize() { return 1024; }

    /**
     * Each call counts one more foreground request; calling startForeground again with the same id
     * only replaces the shown notification.
     */
    private void startDownloadForeground(Notification n) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, n);
    }
    
    /**
     * A null or empty key is ignored. A null cache removes the key, so passing null unregisters a
     * map.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key == null || key.length() <= 0) return;
        if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
        if (cacheRegistry != null) {
            if (cache != null) cacheRegistry.put(key, cache);
            else cacheRegistry.remove(key);
        }
    }

    /**
     * Returns null for a null or empty key, before the first registration, and for any name not
     * registered.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && cacheRegistry != null)
            return cacheRegistry.get(key);
        return null;
    }

    /**
     * Sets a per-file flag in the private preferences named after this class; mergeCache reads it
     * and skips files flagged this way. apply() writes in the background.
     */
    private static void markNotFound(Context c, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences p = c.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putBoolean("notfound_" + key, true);
                    e.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty key, a null map or a key already being saved. A save for another
     * key replaces savingFile, so only the newest save's result is taken by the saver receiver.
     */
    private void startSaving(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0 && cache != null && !key.equals(savingFile)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the key before the saver starts; the intent carries only
            // the file name.
            registerCache(key, cache);
            i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FILENAME", key);
            savingFile = key;
            // Stamped before the service starts so a change that arrives while saving is later
            // than the save and stays unsaved.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Update the active cache map instance.
     * @param key File name to use.
     * @param retainFiles True to retain downloaded files.
     */
    private void selectCache(String key, boolean retainFiles) {
        AudioCacheMap selected = getCache(key);
        // With no map registered under key, a placeholder becomes active at once and a load is
        // started: the active map itself when files are retained, else an empty one. The real map
        // is applied later by the LOADED event.
        if (selected == null) {
            if (!retainFiles || cacheMap == null) cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cacheMap.statusCallback = statusCallback;
            registerCache(key, cacheMap);
            startLoading(key);
        }
        else {
            // Reattaching both callbacks is needed because a map from the registry may still hold
            // callbacks of an earlier owner or none.
            selected.deleteCallback = deleteCallback;
            selected.statusCallback = statusCallback;

            // Transfer downloaded entries from the old cache.
            if (retainFiles && cacheMap != null && selected != cacheMap) {
                // Entries of the outgoing map are merged in before the switch; without retainFiles
                // they are dropped with the old map.
                selected.merge(cacheMap);
            }
            cacheMap = selected;
        }
        // Set in both branches, so the LOADED event for this key passes the currentFile check in
        // the loader receiver.
        currentFile = key;
    }

    /**
     * Save the active cache map if any changes were made.
     */
    private void saveIfChanged() {
        // Example: lastChangeTime 5000 and lastSaveTime 3000 start a save of currentFile; equal
        // times start nothing.
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Sent when download() finds the file already on disk, in place of a DOWNLOADING/DOWNLOADED
     * pair.
     */
    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent i = new Intent();
        i.setAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FROM_URI", fromUri);
        i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as the save start counts as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once with channel id "audio_cache", which onCreate creates on Android O and later.
     * Callers change content text and progress on this shared builder before calling build().
     */
    private NotificationCompat.Builder getDownloadNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Takes the text after the last '/', or after the last '\' only when there is no '/'. Example:
     * "/a/b/song.mp3" gives "song.mp3"; a path with no separator is returned whole and null gives
     * "".
     */
    private static String getFileName(String path) {
        if (path == null) return "";
        int pos = path.lastIndexOf('/');
        if (pos < 0) pos = path.lastIndexOf('\\');
        if (pos >= 0) return path.substring(pos + 1);
        return path;
    }

    /**
     * Handles downloader events. An event changes the active map when it is tagged with
     * currentFile or when the active map reports the URI as available.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.AUDIO_CACHE_FILENAME");
            // False when the event is untagged or was started while a different cache file was
            // current.
            boolean sameCache = cacheFileName != null && cacheFileName.equals(currentFile);

            if ("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Events for another cache file are still applied when the active map has the
                    // URI available, so a merged entry is updated too.
                    if (sameCache || cacheMap.isAvailable(fromUri)) {
                        String path = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Recording the URI as pending makes the later end event count down
                        // activeDownloads.
                        addPending(fromUri);

                        Intent i = new Intent();
                        i.setAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FROM_URI", fromUri);
                        i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            // Tested with its own if rather than else-if; the PROGRESS, CANCELLED and ERROR
            // branches below chain from this test.
            if ("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameCache || cacheMap.isAvailable(fromUri)) {
                        String path = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.TO_PATH");
                        // The downloaded flag is set before the status change so listeners of the
                        // status broadcast already see it.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.AUTOPLAY", false)) {
                            PendingIntent p = intent.getParcelableExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.AUTOPLAY_INTENT");
                            // The PendingIntent supplied with the download request is fired for
                            // autoplay; a cancelled one is ignored.
                            if (p != null) try { p.send(); } catch (PendingIntent.CanceledException e) { }
                        }
                        // Worked out before the URI is removed, because isPending returns false
                        // afterwards and the counter would never be decremented.
                        boolean notifying = sameCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // Reset to null so isPending stays false and addPending builds a new
                            // set.
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // The DOWNLOADED event is sent before the counter check, so it goes out
                        // even when the counter is not touched.
                        broadcastDownloaded(fromUri, path);
                        if (notifying) {
                            // Example: two tracked downloads give activeDownloads 2; the first end
                            // leaves 1, the second reaches 0, which saves and leaves the
                            // foreground.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Update the entry in the cache map file the download belongs to.
                    if (!sameCache) {
                        String path = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.TO_PATH");
                        // The update needs the owning file, the URI and the saved path; if any is
                        // empty the owning file's entry is left unchanged.
                        if (cacheFileName != null && cacheFileName.length() > 0 && fromUri != null && fromUri.length() > 0 && path != null && path.length() > 0) {
                            // All extras of the downloader event are copied, autoplay ones
                            // included, and the key, path and file name are set explicitly; the
                            // updater answers through AudioCacheUpdaterReceiver.
                            Intent i = new Intent("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) i.putExtras(intent.getExtras());
                            i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.KEY", fromUri);
                            i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            else if ("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameCache || cacheMap.isAvailable(fromUri)) {
                        // Both byte counts default to 0 when missing.
                        long progress = intent.getLongExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.TO_PATH");
                        path = AudioCacheService.getFileName(path);
                        // Progress uses byte counts directly as max and current value. Example:
                        // TOTAL_BYTES 5,000,000 and PROGRESS_BYTES 1,250,000 show a bar at one
                        // quarter.
                        Notification n = getDownloadNotification()
                            .setContentText(path)
                            .setProgress((int)max, (int)progress, false)
                            .build();
                        // Posted under the same id as startForeground, so the foreground
                        // notification itself is updated instead of a second one appearing.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            }
            else if ("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameCache || cacheMap.isAvailable(fromUri)) {
                        // A cancelled download ends tracking just like a finished one, but sends
                        // no DOWNLOADED event.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        boolean notifying = sameCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (notifying) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameCache || cacheMap.isAvailable(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String msg = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.ERROR_MESSAGE");
                        // With a message, the error event names the URI; without one, the generic
                        // error event carries an empty FILE.
                        if (msg != null && msg.length() > 0) broadcastErrorMessage(fromUri, msg);
                        else broadcastError();
                        boolean notifying = sameCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (notifying) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles results of updating a downloaded entry inside a cache file that was not current when
     * its download finished.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Post update, send the download status event.
                String fromUri = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.KEY");
                // The autoplay PendingIntent in these extras is the one copied from the downloader
                // event.
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.PATH");
                    if (intent.getBooleanExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.AUTOPLAY", false)) {
                        PendingIntent p = intent.getParcelableExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.AUTOPLAY_INTENT");
                        if (p != null) try { p.send(); } catch (PendingIntent.CanceledException e) { }
                    }
                    // When still pending, the download's tracking ends here; otherwise only the
                    // DOWNLOADED event is sent.
                    if (isPending(fromUri)) {
                        // isPending returning true guarantees the set is non-null here.
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads != null && pendingDownloads.isEmpty()) pendingDownloads = null;
                        broadcastDownloaded(fromUri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else broadcastDownloaded(fromUri, path);
                }
            }
            else if ("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // CANCELLED and ERROR from the updater only release tracking; no event is sent
                    // to listeners.
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads != null && pendingDownloads.isEmpty()) pendingDownloads = null;
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads != null && pendingDownloads.isEmpty()) pendingDownloads = null;
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles loader results. Loads started by mergeCache carry MERGE_AND_DELETE and merge into
     * the active map; plain loads replace it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String key = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean success = false;
                        // A merge load of the current file is ignored and sends no event.
                        if (!key.equals(currentFile)) {
                            AudioCacheMap cache = getCache(key);
                            if (cache != null) {
                                cache.deleteCallback = deleteCallback;
                                cache.statusCallback = statusCallback;
                                // Transfer downloaded entries from the old cache.
                                if (cache != cacheMap && cacheMap != null) {
                                    cache.merge(cacheMap);
                                }
                                cacheMap = cache;
                                registerCache(currentFile, cacheMap);
                                // Delete the file.
                                File f = getFileStreamPath(key);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    // The deletion result is not used; the file is flagged as not
                                    // found and dropped from the registry regardless.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Flagging and unregistering the merged file means mergeCache will
                                // not start another load for it.
                                markNotFound(AudioCacheService.this, key);
                                if (cacheRegistry != null) cacheRegistry.remove(key);
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamped so the merged result counts as unsaved and is written out by
                            // the next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    }
                    else {
                        // Activate the loaded cache map if it belongs to the current file.
                        if (key.equals(currentFile)) {
                            // selectCache looks up whatever map is registered under key; when it
                            // differs from the active one, the active map's entries are merged in
                            // before it takes over.
                            selectCache(key, true);
                            // Dequeue next load request.
                            if (key.equals(queuedFile))
                                queuedFile = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                            // Cleared after selection so a later request for the same file can
                            // start a new load.
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FILENAME");
                // Only the result for the load in flight counts; a stale result for another file
                // is dropped.
                if (key != null && key.equals(loadingFile)) {
                    broadcastCancelled(key);
                    loadingFile = "";
                }
            }
            else if ("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.MERGE_AND_DELETE", false);
                // A merge load that finds no file flags it so mergeCache will not try it again; no
                // event is sent.
                if (merge) {
                    markNotFound(AudioCacheService.this, key);
                }
                else if (key != null && key.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped; only the plain load in flight reports an
                // error.
                if (!merge) {
                    if (key != null && key.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }

    }

    /**
     * Handles saver results and starts any queued load once the save in flight ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FILENAME");
                // Only the result for the save in flight is taken; results for other keys are
                // ignored. lastSaveTime takes the time the save started, so a change made while it
                // ran stays unsaved, and a queued load runs once the save is done.
                if (key != null && key.equals(savingFile)) {
                    // Example: save starts at 1000, a status change at 1200, SAVED arrives at
                    // 1500; lastSaveTime becomes 1000, which is below 1200, so the map is still
                    // unsaved.
                    lastSaveTime = saveStartTime;
                    Intent i = new Intent();
                    i.setAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FILENAME", key);
                    broadcastManager.sendBroadcast(i);
                    // Cleared before the queued load starts so a following save of the same file
                    // is accepted.
                    savingFile = "";
                    // Dequeue next load request.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // startLoading clears queuedFile when it starts; the explicit clear also
                        // empties the queue when the load was skipped because that file is already
                        // loading.
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    // A cancelled or failed save leaves lastSaveTime unchanged, so the changes
                    // remain unsaved and the next saveIfChanged tries again.
                    broadcastCancelled(key);
                    savingFile = "";
                    // Dequeue next load request.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    // Dequeue next load request.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }

    }

    /**
     * Uses an ArraySet, so adding a URI twice keeps one copy.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Skips an empty key and a key already loading; the loader runs as a plain started service,
     * not a foreground one.
     */
    final void startLoading(String key) {
        if (key != null && key.length() > 0 && !key.equals(loadingFile)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FILENAME", key);
            loadingFile = key;
            startService(i);
            // A load that starts for the queued file takes it off the queue.
            if (key.equals(queuedFile)) queuedFile = "";
        }
    }

    /**
     * Update the progress of a cache item.
     */
    public final void setProgress(String key, int progress) {
        // These setters do nothing while no map is active, which is the case after onDestroy.
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    /**
     * Update the status and progress of a cache item.
     */
    public final void setStatusWithProgress(String key, int progress, CacheStatus status) {
        if (cacheMap != null) cacheMap.setStatusWithProgress(key, progress, status);
    }

    /**
     * Update the status of a cache item.
     */
    public final void setStatus(String key, CacheStatus status) {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    /**
     * Broadcast a download event.
     */
    final void broadcastDownloaded(String sourcePath, String targetPath) {
        // Sent for a finished download and again by the updater receiver once another file's entry
        // has been saved.
        Intent i = new Intent();
        i.setAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FROM_URI", sourcePath);
        i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.TO_PATH", targetPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Update the downloaded flag of a cache item.
     */
    public final void setDownloaded(String key, boolean isDownloaded) {
        if (cacheMap != null) cacheMap.setDownloaded(key, isDownloaded);
    }

    //region Implementation of AudioCache
    /**
     * Download the audio file specified by the provided uri/key.
     * @param fromUri Location of the file to download and save into the local storage.
     * @param srcIntent Intent to send after a download completes.
     * @param force True to force download operation.
     * @return True if download request was successfully initiated.
     */
    public final boolean download(String fromUri, boolean force, boolean autoplay, PendingIntent srcIntent) {
        // A URI already being tracked counts as started and leaves the counter alone.
        if (isPending(fromUri)) return true;
        // The foreground notification is started with empty text before any checks, and a request
        // that starts no download stops it again. Progress events fill in the file name later.
        startDownloadForeground(getDownloadNotification().setContentText("").build());
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // An existing entry whose file is still on disk is reused; when force is set or the
            // file is missing, the download goes ahead.
            if (!force && cacheMap.containsEntry(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                if ((new File(path)).exists()) {
                    cacheMap.setStatus(fromUri, CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    // The early return undoes this request's foreground count and leaves the
                    // foreground when nothing else is running.
                    if (--activeDownloads <= 0) { activeDownloads = 0; stopForeground(true); }
                    return true;
                }
            }
            // When offline, the request falls through to the failure path at the end.
            if (NetworkChecker.isOnline()) {
                // Mark the item as queued.
                cacheMap.setStatus(fromUri, CacheStatus.QUEUED);
                // Create the directory used for saving files.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // Create a temporary path for the file.
                String path = cacheMap.createTempPath(fromUri);
                cacheMap.setPath(fromUri, path);
                // Request a file download.
                Intent getFileIntent = new Intent(this, FileDownloader.class);
                getFileIntent.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FROM_URI", fromUri);
                // The target path is read back from the map after setPath, so the downloader
                // writes wherever the map now points for this URI.
                getFileIntent.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                getFileIntent.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.ACCEPT_HEADER", "audio/*");
                getFileIntent.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file so its events are routed to the
                // updater if the file has changed by the time they arrive.
                getFileIntent.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.AUDIO_CACHE_FILENAME", currentFile);
                getFileIntent.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (srcIntent != null) getFileIntent.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.AUTOPLAY_INTENT", srcIntent);
                getFileIntent.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.OVERWRITE", false);

                // Responses of type text/html are listed as unacceptable, so the downloader can
                // reject a page returned in place of audio.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                getFileIntent.putStringArrayListExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(getFileIntent);
                // Recorded as pending after the start, so the end event for this URI lowers
                // activeDownloads.
                addPending(fromUri);
                return true;
            }
        }
        // Reached for a missing map, an empty URI or no network; returns false after releasing
        // this request's foreground count.
        if (--activeDownloads <= 0) { activeDownloads = 0; stopForeground(true); }
        return false;
    }
    /**
     * Returns an empty string when no map is active.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) return cacheMap.getDirectory();
        return "";
    }
    /**
     * Broadcast a delete event.
     */
    final void broadcastDeleted(String sourcePath, String targetPath) {
        Intent i = new Intent();
        i.setAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FROM_URI", sourcePath);
        i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.TO_PATH", targetPath);
        broadcastManager.sendBroadcast(i);
    }
    /**
     * Broadcast an error event.
     */
    final void broadcastError() {
        // Generic error; the FILE extra is an empty string so listeners cannot link it to an item.
        Intent i = new Intent();
        i.setAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }
    /**
     * Merge the cache map stored with the specified filename into the active one,
     * unless the file was marked as not found or is the current file.
     * @param filename File to merge.
     */
    public final void mergeCache(String filename) {
        // Skips a file flagged by markNotFound and the current file. The load is tagged
        // MERGE_AND_DELETE, so its result goes to the merge branch of the loader receiver and the
        // file is removed afterwards.
        boolean isMarkedNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences p = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (p != null)
                isMarkedNotFound = p.getBoolean("notfound_" + filename, false);
            if (!isMarkedNotFound && !filename.equals(currentFile)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FILENAME", filename);
                i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }
    /**
     * Broadcast an error event including a custom error message.
     */
    final void broadcastErrorMessage(String sourcePath, String message) {
        Intent i = new Intent();
        i.setAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.ERROR_MESSAGE", message);
        i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FILE", sourcePath);
        broadcastManager.sendBroadcast(i);
    }
    /**
     * Load a different cache map with the specified filename.
     * If the cache map was ever saved previously, it will be loaded.
     * @param filename File to load into memory, or use an existing in-memory cache map identified by the filename.
     */
    public final void setCurrentFile(String filename) {
        // Example: with currentFile empty, selectCache(filename, true) keeps the entries of the
        // default map; with currentFile "a", map "a" is registered and saved and then filename is
        // selected without retaining entries.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) return;
                if (currentFile == null || currentFile.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                // Registering under the old name keeps map "a" reachable through getCache, so
                // switching back to "a" reuses it instead of loading.
                registerCache(currentFile, cacheMap);
                saveCache(currentFile);
            }
            // Also reached when no map is active, in which case selectCache builds a fresh
            // placeholder.
            selectCache(filename, false);
        }
    }

    /**
     * False for a null URI and whenever the set is null.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Download the audio file specified by the provided uri/key.
     * @param fromUri Location of the file to download and save into the local storage.
     * @return True if download request was successfully initiated.
     */
    public final boolean queueDownload(String fromUri) {
        // Never forces, never autoplays and sends no intent on completion.
        return download(fromUri, false, false, null);
    }
    /**
     * Cancel downloading the audio file specified by the provided uri/key.
     * @param fromUri Location/key of the item to cancel downloading.
     */
    public final void cancelDownload(String fromUri) {
        // A cancel is sent only for items still QUEUED or DOWNLOADING; its result returns as a
        // downloader CANCELLED event.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Make sure the item is still downloading.
            CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                Intent i = new Intent("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FROM_URI", fromUri);
                i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(i);
            }
        }
    }

    /**
     * Always saves the active map under the given name, whichever file is current.
     */
    void saveCache(String key) { startSaving(key, cacheMap); }

    /**
     * Delete the audio file specified by the provided uri/key.
     * @param fromUri Location of the file to delete.
     */
    public final boolean deleteCache(final String fromUri) {
        // Needs a network connection and an existing entry; returns true as soon as the entry
        // qualifies, before any deletion finishes, and the outcome arrives as a DELETED or ERROR
        // broadcast.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isOnline() && cacheMap.containsEntry(fromUri)) {
            final String path = cacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                if ((new File(path)).exists()) {
                    // The flags are reset only after the file is actually deleted, so a failed
                    // delete leaves the entry marked as downloaded.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    // When the file is already gone, the entry is reset at once and no DELETED
                    // event is sent.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Retrieve the cache item specified by the uri/key.
     * @param fromUri Location of the file to return.
     */
    public final CacheItem getCacheItem(String fromUri) {
        // Without an active map the shared empty item is returned, never null.
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Check if the audio file specified by the uri/key is available locally.
     * @param fromUri Location of the file to return.
     */
    public final boolean isAvailable(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isAvailable(fromUri);
        }
        return false;
    }

    /**
     * Check if there is a cache entry for the file specified by its uri/key,
     * irregardless of whether this file is available locally or not.
     * @param fromUri Location/name of the item to check.
     * @return True if there is already a cache entry for the file, otherwise False.
     */
    public final boolean containsEntry(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.containsEntry(fromUri);
        }
        return false;
    }

    /**
     * Get the path of the audio file specified by the uri/key.
     * The file may not exist, but can still be used for reference.
     * @param fromUri Location of the file to return.
     */
    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    /**
     * Get a temporary path that can be used for downloading files.
     * @param fromUri Location of the file to return.
     */
    public final String getTempPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(fromUri);
        }
        return "";
    }
    //endregion

    /**
     * Broadcast a cache loaded event.
     */
    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcast a cache cancelled event.
     */
    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    //region Service lifecycle handling.

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a binder wrapping this service, so bound clients call the public methods
        // directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the receivers and callbacks below all broadcast through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkChecker reads this context when download() and deleteCache() ask whether the
        // device is online.
        NetworkChecker.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Initialize the notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id matches the builder in getDownloadNotification; low importance with lights,
            // vibration and badge off keeps download progress quiet.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // cacheMap could have initialized prior to OnCreate.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        cacheMap.statusCallback = statusCallback;
        // Set the download events receiver.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Set the save events listener.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared when the receiver is registered, so a save can start even for a name
                // left over from before.
                savingFile = "";
            }
        }
        // Set the load events listener.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        // Set the cache update events listener.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregister all broadcast events.
        if (downloaderReceiver != null) {
            // Receivers are removed before saveIfChanged, so the result of that last save is not
            // received by this instance.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            // Callbacks are detached because the map may still be held in the static registry and
            // must not call back into a destroyed service.
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Each action maps onto one public method; the intent is assumed to carry an action.
        if (action.equals("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCache.action.SAVE_CACHE")) {
            // Save the cache map with the specified filename.
            String filename = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FILENAME");
            // With no file name given, the current file is saved; ONLY_IF_CHANGED skips the save
            // when nothing changed.
            if (filename == null || filename.length() == 0)
                filename = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);
        }
        else if ("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCache.action.LOAD_CACHE".equals(action)) {
            // Load the cache map with the specified filename.
            String filename = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FILENAME");
            // Falls back to currentFile only when no name is given and currentFile is non-empty;
            // otherwise the given value goes through, and startLoading ignores an empty one.
            startLoading((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0 ? currentFile : filename);
        }
        else if ("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCache.action.DOWNLOAD".equals(action)) {
            // Queue download action.
            String fromUri = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FROM_URI");
            // The OVERWRITE extra is passed as force, so a file already in the cache is downloaded
            // again.
            download(
                fromUri,
                intent.getBooleanExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.AUTOPLAY_INTENT")
            );
        }
        else if ("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCache.action.DELETE".equals(action)) {
            // Delete the cached file.
            String fromUri = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // The service is not restarted automatically if the system kills it.
        return START_NOT_STICKY;
    }
    //endregion
}
