/*
 * Handles one save request at a time on the IntentService worker thread. It looks up the map
 * registered under FILENAME with AudioCacheService.getCache, writes it through AudioCacheMap.save
 * and reports the outcome as a local broadcast. It runs as a foreground service from onCreate on,
 * with a notification it shares with AudioCacheUpdater.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to the app's file of that
 * name. Broadcasts SAVED or ERROR with FILENAME. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() { super("AudioCacheSaver"); }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification getNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.saving_audio_cache))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called once, when the service is created; this covers every queued save until the queue
        // is empty and the IntentService stops itself.
        startForeground(R.id.audio_cache_saver_notification, getNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // The reply starts as ERROR and becomes SAVED only after save returns, so both an
        // unregistered filename and a failed write are reported as ERROR.
        Intent i = new Intent("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheSaver.broadcast.ERROR");
        if (cache != null) {
            try {
                cache.save(this, filename);
                i.setAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
