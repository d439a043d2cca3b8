/*
 * Robolectric tests for AudioCacheService that drive it through service intents, direct calls and
 * its binder, against a local HTTP server started before each test and stopped after it. Each test
 * binds the service through AndroidHost and registers for the broadcasts it expects before it
 * triggers any work. It then waits for those broadcasts and checks the cached files, the cache
 * entries and the tab-separated map files in the app's files directory. Every action, broadcast
 * and extra name is built from the package prefix P.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action, broadcast and extra name the service uses; for
     * example, the extra "FILE" is read as P + "extra.FILE".
     */
    private static final String P = "com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.";
    private static final String DOWNLOADED = P + "AudioCache.broadcast.DOWNLOADED";
    private static final String ERROR = P + "AudioCache.broadcast.ERROR";
    private static final String LOADED = P + "AudioCache.broadcast.LOADED";
    private static final String DELETED = P + "AudioCache.broadcast.DELETED";

    private final AndroidHost host = new AndroidHost();
    /**
     * Payload served for ordinary paths; at 20000 bytes it arrives in one short download.
     */
    private final byte[] track = new byte[20000];
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Seeding with 1 makes the track bytes the same on every run, so a downloaded file can be
        // compared byte for byte.
        new Random(1).nextBytes(track);
        // "/slow..." trickles 1 MiB, a ".html" path answers as HTML, any other path the track.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor lets a slow response keep running while other requests are answered,
        // which the cancel test relies on.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The slow length is 1 << 20 = 1,048,576 bytes, exactly the 1024 chunks of 1024 bytes
            // the loop writes; with a 10 ms pause per chunk, the transfer takes more than ten
            // seconds.
            exchange.sendResponseHeaders(200, slow ? 1 << 20 : track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Each chunk is flushed so the client sees progress before the whole body is sent;
                // the slow condition in the loop skips it for ordinary paths.
                for (int i = 0; slow && i < 1024; i++) {
                    out.write(track, 0, 1024);
                    out.flush();
                    Thread.sleep(10);
                }
                if (!slow) out.write(track);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for running exchanges to finish.
        server.stop(0);
    }

    /**
     * Explicit intent for AudioCacheService with one string extra; action and extra names are
     * appended to the prefix, so the action "DOWNLOAD" becomes P + "AudioCache.action.DOWNLOAD".
     */
    private Intent cacheIntent(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class).putExtra(P + "extra." + extra, value);
    }

    /**
     * Map files live in the app's files directory and are written and read as UTF-8, so the text
     * matches the lines the tests compare.
     */
    private void writeMap(String filename, String text) throws IOException {
        Files.write(host.app.getFileStreamPath(filename).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String readMap(String filename) throws IOException {
        return new String(Files.readAllBytes(host.app.getFileStreamPath(filename).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsATrack() throws IOException {
        AudioCacheService cache = host.bindCache();
        // Receivers are registered before the download starts so that no early broadcast is
        // missed.
        List<Intent> status = host.record(P + "AudioCache.broadcast.STATUS_CHANGE");
        List<Intent> progress = host.record(P + "FileDownloader.broadcast.PROGRESS");
        List<Intent> events = host.record(DOWNLOADED, ERROR, P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        String uri = base + "a.mp3";
        // AUTOPLAY with a PendingIntent: after the download the service is expected to send it,
        // which shows up below as the "play" broadcast.
        Intent download = cacheIntent("DOWNLOAD", "FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(download);
        assertTrue(host.await(() -> events.size() == 1));
        assertEquals(DOWNLOADED, events.get(0).getAction());
        String path = events.get(0).getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
        List<String> statuses = new ArrayList<>();
        for (Intent i : status) statuses.add(i.getStringExtra(P + "extra.STATUS"));
        // One download broadcasts each status change, in this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        // The last progress broadcast reports the whole body, 20000 of 20000 bytes.
        Intent last = progress.get(progress.size() - 1);
        assertEquals(track.length, last.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(track.length, last.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A cached file is not fetched again, and leaves no download in the foreground.
        assertTrue(cache.queueDownload(uri));
        assertTrue(host.await(() -> events.size() == 2));
        assertEquals(path, events.get(1).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // An HTML answer is an error.
        String page = base + "page.html";
        assertTrue(cache.queueDownload(page));
        assertTrue(host.await(() -> events.size() == 3));
        assertEquals(ERROR, events.get(2).getAction());
        assertEquals(page, events.get(2).getStringExtra(P + "extra.FILE"));
        // The error text is the resource string filled with the full Content-Type header, charset
        // included.
        assertEquals(host.app.getString(R.string.unacceptable_mime_type, "text/html; charset=utf-8"),
                events.get(2).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(CacheStatus.ERROR, cache.getCacheItem(page).status);
        // After the rejected answer, no file is left at the item's cache path.
        assertFalse(new File(cache.getFilePath(page)).exists());

        // Offline nothing is queued.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.queueDownload(base + "b.mp3"));
        assertFalse(cache.containsEntry(base + "b.mp3"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelsARunningDownload() {
        AudioCacheService cache = host.bindCache();
        List<Intent> progress = host.record(P + "FileDownloader.broadcast.PROGRESS");
        List<Intent> cancelled = host.record(P + "FileDownloader.broadcast.CANCELLED");
        // The slow path keeps the download running for over ten seconds, so after the first
        // progress broadcast it is surely still in progress when it is cancelled.
        String uri = base + "slow.mp3";
        cache.queueDownload(uri);
        assertTrue(host.await(() -> !progress.isEmpty()));
        cache.cancelDownload(uri);
        assertTrue(host.await(() -> cancelled.size() == 1));
        assertEquals(CacheStatus.CANCELLED, cache.getCacheItem(uri).status);
        // On cancel, both the final file and the ".tmp" temp file are removed.
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(new File(cache.getTempPath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deletesACachedTrack() {
        AudioCacheService cache = host.bindCache();
        String uri = base + "c.mp3";
        String kept = base + "d.mp3";
        cache.queueDownload(uri);
        cache.queueDownload(kept);
        assertTrue(host.await(() -> cache.isAvailable(uri) && cache.isAvailable(kept)));
        // Recording starts only after both downloads finish, so their broadcasts are not counted.
        List<Intent> events = host.record(DELETED, ERROR);
        String path = cache.getFilePath(uri);
        host.app.startService(cacheIntent("DELETE", "FROM_URI", uri));
        assertTrue(host.await(() -> events.size() == 1));
        assertEquals(DELETED, events.get(0).getAction());
        assertEquals(path, events.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        // Deleting removes the file but keeps the entry, as READY with downloaded set to false.
        assertEquals(CacheStatus.READY, cache.getCacheItem(uri).status);
        assertFalse(cache.getCacheItem(uri).downloaded);

        // A folder with a file in it cannot be deleted.
        File file = new File(cache.getFilePath(kept));
        // The file is replaced by a folder that is not empty, so deleting it fails.
        assertTrue(file.delete() && new File(file, "x").mkdirs());
        // deleteCache returns true here even though the delete fails later; the failure only
        // arrives as an ERROR broadcast.
        assertTrue(cache.deleteCache(kept));
        assertTrue(host.await(() -> events.size() == 2));
        assertEquals(ERROR, events.get(1).getAction());
        assertEquals(kept, events.get(1).getStringExtra(P + "extra.FILE"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, file.getPath()), events.get(1).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void savesTheCacheMap() throws IOException, InterruptedException {
        AudioCacheService cache = host.bindCache();
        List<Intent> saved = host.record(P + "AudioCache.broadcast.SAVED");
        // The entry "x" is never given a path, so its path field in the map is empty.
        cache.setDownloaded("x", true);
        cache.setStatus("x", CacheStatus.DOWNLOADED);
        host.app.startService(cacheIntent("SAVE_CACHE", "FILENAME", "j4.map").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        assertTrue(host.await(() -> saved.size() == 1));
        assertEquals("j4.map", saved.get(0).getStringExtra(P + "extra.FILENAME"));
        // Each entry takes one line: URI, path, downloaded flag and status, separated by tabs.
        assertEquals("x\t\ttrue\tDOWNLOADED\n", readMap("j4.map"));

        // With nothing changed since, ONLY_IF_CHANGED starts no save.
        cache.onStartCommand(cacheIntent("SAVE_CACHE", "FILENAME", "j4.map").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
        assertNull(shadowOf(host.app).getNextStartedService());

        // A change made after a save started is still unsaved when that save is done.
        cache.onStartCommand(cacheIntent("SAVE_CACHE", "FILENAME", "j4.map"), 0, 2);
        Thread.sleep(5);
        cache.setStatus("x", CacheStatus.READY);
        assertTrue(host.await(() -> saved.size() == 2));
        // The change came after that save began, so the map still counts as changed and a save is
        // started.
        cache.onStartCommand(cacheIntent("SAVE_CACHE", "FILENAME", "j4.map").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 3);
        assertNotNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void selectsAndLoadsACacheMap() throws IOException {
        // The map is written before binding so it already exists when the service selects it.
        writeMap("j5.map", "e\t/music/e.mp3\ttrue\tDOWNLOADED\n");
        AudioCacheService cache = host.bindCache();
        List<Intent> events = host.record(LOADED, ERROR);
        cache.setDownloaded("kept", true);
        // Selecting a map file loads it into the entries already in memory: "kept" stays, and "e"
        // is added with its stored path.
        cache.setCurrentFile("j5.map");
        assertTrue(host.await(() -> events.size() == 1));
        assertEquals(LOADED, events.get(0).getAction());
        assertEquals("j5.map", events.get(0).getStringExtra(P + "extra.FILENAME"));
        assertEquals("/music/e.mp3", cache.getFilePath("e"));
        assertTrue(cache.getCacheItem("e").downloaded);
        assertTrue(cache.getCacheItem("kept").downloaded);

        // LOAD_CACHE without a name reads the current file again.
        writeMap("j5.map", "f\t/music/f.mp3\tfalse\tREADY\n");
        // The file is rewritten first so the reload can be told apart from the first load by the
        // new entry "f".
        host.app.startService(cacheIntent("LOAD_CACHE", "FILENAME", ""));
        assertTrue(host.await(() -> events.size() == 2));
        assertEquals(LOADED, events.get(1).getAction());
        assertEquals("/music/f.mp3", cache.getFilePath("f"));

        // Selecting a file that does not exist ends in an ERROR broadcast rather than LOADED.
        cache.setCurrentFile("missing.map");
        assertTrue(host.await(() -> events.size() == 3));
        assertEquals(ERROR, events.get(2).getAction());
    }

    @Test
    public void mergesAnotherCacheMapFile() throws IOException {
        writeMap("other.map", "g\t/music/g.mp3\ttrue\tDOWNLOADED\n");
        AudioCacheService cache = host.bindCache();
        List<Intent> loaded = host.record(LOADED);
        cache.setDownloaded("mine", true);
        // Merging adds the entries of another map file to the current ones and then deletes that
        // file, as the wait below checks.
        cache.mergeCache("other.map");
        File file = host.app.getFileStreamPath("other.map");
        assertTrue(host.await(() -> loaded.size() == 1 && !file.exists()));
        assertEquals("other.map", loaded.get(0).getStringExtra(P + "extra.FILENAME"));
        assertEquals("/music/g.mp3", cache.getFilePath("g"));
        assertTrue(cache.getCacheItem("mine").downloaded);

        // The merged file is marked not found, and never merged again.
        cache.mergeCache("other.map");
        // No further service is started for a file that was already merged.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void finishesADownloadForAnotherCacheFile() throws IOException {
        AudioCacheService cache = host.bindCache();
        List<Intent> downloaded = host.record(DOWNLOADED);
        String uri = base + "h.mp3";
        // The download is queued while a.map is current and finishes after b.map has been
        // selected.
        cache.setCurrentFile("a.map");
        cache.queueDownload(uri);
        cache.setCurrentFile("b.map");
        assertTrue(host.await(() -> downloaded.size() == 1));
        String path = downloaded.get(0).getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
        // The finished entry is written to a.map, the map it was queued under, and is absent from
        // the map that is now current.
        assertEquals(uri + "\t" + path + "\ttrue\tDOWNLOADED\n", readMap("a.map"));
        assertFalse(cache.containsEntry(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void answersThroughTheBinderAndEvictsTheEldestEntry() {
        AudioCacheService service = host.bindCache();
        @SuppressWarnings("unchecked")
        AudioCacheApi cache = ((LocalBinder<AudioCacheService>) service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
        String uri = base + "i.mp3";
        String stuck = base + "j.mp3";
        cache.queueDownload(uri);
        cache.queueDownload(stuck);
        assertTrue(host.await(() -> cache.isAvailable(uri) && cache.isAvailable(stuck)));
        String path = cache.getFilePath(uri);
        // Cached tracks live in the audio_cache folder under the app's cache directory, and each
        // temp file is the track path plus ".tmp".
        assertEquals(new File(host.app.getCacheDir(), "audio_cache").getPath(), cache.getCacheDirectory());
        assertEquals(cache.getCacheDirectory(), new File(path).getParent());
        assertEquals(path + ".tmp", cache.getTempPath(uri));
        assertEquals(CacheStatus.DOWNLOADED, cache.getCacheItem(uri).status);
        assertTrue(cache.containsEntry(uri));
        assertFalse(cache.containsEntry(base + "none.mp3") || cache.isAvailable(base + "none.mp3"));

        // The map holds 1024 entries, so 1024 more drop both tracks; the second is a folder now.
        File folder = new File(cache.getFilePath(stuck));
        assertTrue(folder.delete() && new File(folder, "x").mkdirs());
        List<Intent> events = host.record(DELETED, ERROR);
        // 1024 new entries push the two oldest out of the map; evicting an entry deletes its file,
        // which succeeds for i.mp3 and fails for the folder.
        for (int i = 0; i < 1024; i++) service.setStatus("k" + i, CacheStatus.READY);
        host.pump();
        assertEquals(2, events.size());
        // i.mp3 was queued first, so it is evicted first and its DELETED comes before the ERROR.
        assertEquals(DELETED, events.get(0).getAction());
        assertEquals(ERROR, events.get(1).getAction());
        assertEquals(path, events.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists() || cache.containsEntry(uri) || cache.containsEntry(stuck));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()), events.get(1).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
