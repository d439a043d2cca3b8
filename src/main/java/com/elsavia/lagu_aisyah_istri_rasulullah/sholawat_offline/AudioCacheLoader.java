/*
 * Reads a saved cache map with AudioCacheMap.load, hands it to AudioCacheService.registerCache and
 * reports the outcome as a local broadcast. It runs on the IntentService worker thread, one
 * request at a time. The MERGE_AND_DELETE flag is not acted on here; it is only echoed back so
 * that the receiver of the broadcast knows what was asked for.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved in the app's files under FILENAME and registers it with
 * AudioCacheService under that name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() { super("AudioCacheLoader"); }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FILENAME");
        Intent i = new Intent();
        try {
            // registerCache is reached only when load returned, so on any failure nothing is
            // registered under filename.
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            i.setAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            i.setAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException | IllegalArgumentException e) {
            i.setAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.AudioCacheLoader.broadcast.ERROR");
        }
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FILENAME", filename);
        i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
