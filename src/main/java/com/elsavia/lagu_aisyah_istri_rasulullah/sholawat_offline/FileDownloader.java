/*
 * Downloads one request at a time on the IntentService worker thread, into a ".tmp" file beside
 * TO_PATH that is renamed to TO_PATH only when it is complete. Each stage is reported as a local
 * broadcast carrying the request's URI, path and cache file name. CANCEL is recorded on the main
 * thread in onStartCommand, in a ConcurrentHashMap because the worker reads it during fetch. It is
 * checked before a request starts and before each chunk is written. Every request that is not a
 * CANCEL ends with exactly one of DOWNLOADED, CANCELLED or ERROR.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI into TO_PATH, asking for ACCEPT_HEADER. Broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED (with AUTOPLAY and AUTOPLAY_INTENT), CANCELLED or
 * ERROR (ERROR_MESSAGE), each with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. CANCEL (FROM_URI,
 * TIMESTAMP) stops the downloads of that URI requested up to TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    /** The TIMESTAMP of the last CANCEL of each URI. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() { super("FileDownloader"); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is taken here, on the main thread: onHandleIntent runs one intent at a time, so a
        // cancel queued there would arrive only after the download it is meant to stop.
        if (intent != null && "com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A later CANCEL of the same URI replaces the earlier time; without a TIMESTAMP extra,
            // the time recorded is 0.
            cancelTimes.put(intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FROM_URI"),
                    intent.getLongExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.TIMESTAMP", 0));
        }
        // super still queues the intent, so CANCEL also reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents are still queued, and end here.
        if ("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // The result starts as CANCELLED and keeps that action in two cases: when the request was
        // cancelled before it began, and then DOWNLOADING is never sent, and when fetch returns
        // false.
        Intent result = new Intent("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.FileDownloader.broadcast.CANCELLED");
        if (!isCancelled(intent)) {
            broadcast(new Intent("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.FileDownloader.broadcast.DOWNLOADING"), intent);
            File target = new File(intent.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.TO_PATH"));
            // The file is complete only once the temporary file is renamed to it.
            File temp = new File(target.getPath() + ".tmp");
            try {
                // Without OVERWRITE an existing file is kept, and counts as downloaded.
                boolean kept = target.exists() && !intent.getBooleanExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.OVERWRITE", false);
                if (kept || fetch(intent, temp)) {
                    if (!kept && !temp.renameTo(target))
                        throw new IOException(getString(R.string.unable_to_save_file, target.getPath()));
                    result.setAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.FileDownloader.broadcast.DOWNLOADED");
                    result.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.AUTOPLAY",
                            intent.getBooleanExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.AUTOPLAY", false));
                    result.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.AUTOPLAY_INTENT",
                            (Parcelable) intent.getParcelableExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.AUTOPLAY_INTENT"));
                }
            } catch (IOException e) {
                result.setAction("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.FileDownloader.broadcast.ERROR");
                result.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            }
            // Runs in every case: after a rename there is no temp file left, and after an error or
            // a cancel this removes the partial data.
            temp.delete();
        }
        broadcast(result, intent);
    }

    /**
     * True when a CANCEL of the request's URI came at or after the request's TIMESTAMP.
     */
    private boolean isCancelled(Intent request) {
        Long t = cancelTimes.get(request.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FROM_URI"));
        // Example: a request with TIMESTAMP 1000 is cancelled by a CANCEL with 1000 or 1200, but a
        // request made afterwards with 1500 is not. Entries are never removed, so a URI's last
        // cancel time holds for as long as this service instance lives.
        return t != null && t >= request.getLongExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.TIMESTAMP", 0);
    }

    /**
     * Copy FROM_URI into temp, broadcasting PROGRESS at most twice a second and once at the end.
     * @return False if a CANCEL stopped it.
     * @throws IOException if the fetch fails or the type is one of UNACCEPTABLE_MIME_TYPES.
     */
    private boolean fetch(Intent request, File temp) throws IOException {
        // A malformed URI throws MalformedURLException, which is an IOException, so the request
        // ends as ERROR.
        URLConnection connection = new URL(request.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FROM_URI")).openConnection();
        connection.setRequestProperty("Accept", request.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.ACCEPT_HEADER"));
        // getInputStream makes the connection, and FileOutputStream creates or truncates temp.
        // Both streams are closed on every exit, including the cancel return.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
            // The type is matched without its parameters, e.g. "text/html; charset=utf-8".
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                throw new IOException(getString(R.string.unacceptable_mime_type, type));
            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always broadcast, since the clock is far past
            // 500 ms.
            long shown = 0;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                // Checked between reads, so a cancel takes effect at the next chunk of up to 8192
                // bytes and not during a blocked read. The partial temp file is left for
                // onHandleIntent to delete.
                if (isCancelled(request)) return false;
                out.write(buffer, 0, n);
                done += n;
                // Example: for chunks arriving 300 ms and 600 ms after the last broadcast, only
                // the one at 600 ms broadcasts again.
                if (System.currentTimeMillis() - shown >= 500) {
                    shown = System.currentTimeMillis();
                    broadcastProgress(request, done, total);
                }
            }
            // Sent even when the last chunk was throttled, so listeners always see the final byte
            // count.
            broadcastProgress(request, done, total);
            return true;
        }
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent i = new Intent("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.FileDownloader.broadcast.PROGRESS");
        i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.PROGRESS_BYTES", done);
        i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.TOTAL_BYTES", total);
        broadcast(i, request);
    }

    /**
     * Send a broadcast with the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
     */
    private void broadcast(Intent i, Intent request) {
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FROM_URI", request.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.FROM_URI"));
        i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.TO_PATH", request.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.TO_PATH"));
        i.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.extra.AUDIO_CACHE_FILENAME"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
