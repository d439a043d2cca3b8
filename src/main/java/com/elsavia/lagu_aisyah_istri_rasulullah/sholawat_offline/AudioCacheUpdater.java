/*
 * Records a finished download in a cache map and saves it, one request at a time, on the
 * IntentService worker thread. When a map is registered with AudioCacheService it is changed in
 * place, so the service sees the entry at once. When none is registered, the saved file is read,
 * or an empty map is made if the file is missing; that map is saved but not registered. Any action
 * other than SET_DOWNLOADED is ignored and sends no broadcast.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache map of the file AUDIO_CACHE_FILENAME
 * (the map registered with AudioCacheService, else the one read from the file) and saves it to
 * that file. Broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 * Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.getNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.KEY");
        String path = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.PATH");
        // The reply is built as ERROR, with KEY, before the try, so any failure below still sends
        // it with the key.
        Intent i = new Intent("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheUpdater.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.KEY", key);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A file not saved yet starts as an empty map.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // The status is set last, so a statusCallback on a registered map finds the new path
            // and the downloaded flag already in place.
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // A load or save failure, or an IllegalArgumentException for an unknown saved status,
            // skips SAVED and leaves the reply as ERROR.
            cache.save(this, filename);
            i.setAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheUpdater.broadcast.SAVED");
            i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.PATH", path);
            i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.AUTOPLAY", false));
            // The cast picks the Parcelable overload of putExtra for the generic
            // getParcelableExtra result; a missing extra is passed on as null.
            i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.AUTOPLAY_INTENT",
                    (Parcelable) intent.getParcelableExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.AUTOPLAY_INTENT"));
        } catch (IOException | IllegalArgumentException e) {
            // Reported as ERROR.
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
