/*
 * Robolectric tests for the two playlist managers,
 * Audioplayer_1585895377_f5ea4dabbc_PlaylistManager and
 * Audioplayer_1585839395_bd0ab13541_PlaylistManager. Each test starts with both current playlists
 * cleared and sends LOAD, SAVE, EXPAND and CANCEL intents through startService. It then reads the
 * broadcasts they send, whose STATUS extra tells which step ended and how. One recorder collects
 * every broadcast of both managers in got, and run empties it before each batch.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefix of the first manager: actions are A + "action." and broadcasts are A +
     * "broadcast.".
     */
    private static final String A = Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.getActionPrefix();
    private static final String X = "com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.";
    /**
     * Prefix of the second manager, whose extras use BX instead of X.
     */
    private static final String B = Audioplayer_1585839395_bd0ab13541_PlaylistManager.getActionPrefix();
    private static final String BX = "com.example.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.";
    private AndroidHost host;
    private List<Intent> got;

    @Before
    public void setUp() {
        host = new AndroidHost();
        got = host.record(A + "broadcast.ERROR", A + "broadcast.PLAYLIST_NOT_LOADED", A + "broadcast.PLAYLIST_LOADED",
                A + "broadcast.PLAYLIST_EXPANDED", A + "broadcast.PLAYLIST_SAVED", B + "broadcast.ERROR",
                B + "broadcast.PLAYLIST_LOADED", B + "broadcast.PLAYLIST_EXPANDED", B + "broadcast.PLAYLIST_SAVED");
        // The current playlists are static, so they are cleared to keep earlier tests from leaking
        // in.
        Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1585839395_bd0ab13541_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Starts the intents and returns the broadcasts once there are n of them. */
    private List<Intent> run(int n, Intent... intents) {
        // Emptying got first means only this batch's broadcasts are counted; waiting for at least
        // n lets extra broadcasts arrive without failing the wait.
        got.clear();
        for (Intent intent : intents) host.app.startService(intent);
        assertTrue(host.await(() -> got.size() >= n));
        return got;
    }

    private Intent run(Intent intent) {
        return run(1, intent).get(0);
    }

    private Intent f5(String action, String filename) {
        return new Intent(A + "action." + action, null, host.app, Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.class)
                .putExtra(X + "FILENAME", filename);
    }

    /**
     * Points at the four track arrays and asks for a save after expanding, so a successful expand
     * sends EXPANDED and then SAVED.
     */
    private static Intent arrays(Intent intent, String x) {
        return intent.putExtra(x + "FILES_RES_ID", R.array.files).putExtra(x + "TITLES_RES_ID", R.array.titles)
                .putExtra(x + "DESCRIPTIONS_RES_ID", R.array.descriptions).putExtra(x + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(x + "SAVE_AFTER_EXPANDING", true);
    }

    private static void assertBroadcast(String action, String status, Intent intent) {
        assertEquals(action, intent.getAction());
        assertEquals(status, intent.getStringExtra(X + "STATUS"));
    }

    /**
     * A playlist with a set description, position and one track, so a load can be checked field by
     * field.
     */
    private static Playlist playlist(String id) {
        Playlist playlist = new Playlist(id, "Sholawat");
        playlist.description = "Favourites";
        playlist.position = 42000L;
        AudioItem item = new AudioItem();
        item.title = "Sholawat Badar";
        item.path = "http://127.0.0.1/badar.mp3";
        playlist.tracks.add(item);
        return playlist;
    }

    @Test
    public void loadReportsLoadedStaleNotFoundAndError() throws Exception {
        // Written through PlaylistStore so the file has the format the manager reads.
        new Playlist.PlaylistStore(playlist("p1")).write(host.app, "saved");
        Intent loaded = run(Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.createLoadIntent(host.app, "saved"));
        assertEquals(A + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(X + "PLAYLIST_ID"));
        Playlist playlist = Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is the same object that AudioService uses.
        assertSame(playlist, AudioService.playlist);
        assertEquals("Favourites", playlist.description);
        assertEquals(42000L, playlist.position);
        assertEquals("http://127.0.0.1/badar.mp3", playlist.tracks.get(0).path);

        // Sleeping 20 ms makes the file older than the 10 ms maximum age, so the load reports
        // STALE.
        Thread.sleep(20);
        assertBroadcast(A + "broadcast.PLAYLIST_NOT_LOADED", "STALE", run(f5("LOAD", "saved").putExtra(X + "MAX_AGE_MILLISECS", 10L)));
        assertBroadcast(A + "broadcast.PLAYLIST_NOT_LOADED", "NOT_FOUND", run(f5("LOAD", "missing")));
        // An empty file exists but cannot be read as a playlist, which gives ERROR_LOADING.
        host.app.openFileOutput("broken", 0).close();
        assertBroadcast(A + "broadcast.PLAYLIST_NOT_LOADED", "ERROR_LOADING", run(f5("LOAD", "broken")));
        // An empty filename is reported on the ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertBroadcast(A + "broadcast.ERROR", "ERROR_LOADING", run(f5("LOAD", "")));
    }

    @Test
    public void expandMakesTracksFromTheArraysAndSaves() {
        // Expanding fails when there is no current playlist.
        assertBroadcast(A + "broadcast.ERROR", "ERROR_EXPANDING", run(arrays(f5("EXPAND", "expanded"), X)));

        Playlist current = playlist("p2");
        current.currentIndex = 2;
        Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.setCurrentPlaylist(current);
        // Expanding keeps the current playlist's id and index but replaces its one track with four
        // built from the arrays; index 3 is the fourth track.
        List<Intent> broadcasts = run(2, arrays(f5("EXPAND", "expanded"), X));
        assertEquals(A + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(A + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist expanded = Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.getCurrentPlaylist();
        assertEquals("p2", expanded.id);
        assertEquals(2, expanded.currentIndex);
        assertSame(expanded, AudioService.playlist);
        assertEquals(4, expanded.tracks.size());
        AudioItem item = expanded.tracks.get(3);
        assertEquals("Ya Nabi Salam", item.title);
        assertEquals("http://127.0.0.1:8642/ya_nabi_salam.mp3", item.path);
        assertEquals("Placeholder track 4", item.description);
        assertEquals("audio/mpeg", item.trackType);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        // Saving fails when there is no current playlist.
        assertBroadcast(A + "broadcast.ERROR", "ERROR_SAVING", run(f5("SAVE", "list")));
        Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.setCurrentPlaylist(playlist("p3"));
        assertEquals(A + "broadcast.PLAYLIST_SAVED", run(f5("SAVE", "list")).getAction());
        assertTrue(new File(host.app.getFilesDir(), "list").isFile());
    }

    @Test
    public void cancelReportsTheNextRequestsCancelled() {
        Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.setCurrentPlaylist(playlist("p4"));
        // CANCEL cancels the requests that follow it: both the expand and the load report
        // cancelled.
        List<Intent> broadcasts = run(2, f5("CANCEL", null), arrays(f5("EXPAND", "expanded"), X), f5("LOAD", "missing"));
        assertBroadcast(A + "broadcast.ERROR", "CANCELLED_EXPANDING", broadcasts.get(0));
        assertBroadcast(A + "broadcast.ERROR", "CANCELLED_LOADING", broadcasts.get(1));
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        // The status is UNKNOWN before any status is stored.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.readStatus(host.app));
        run(f5("SAVE", "list"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.readStatus(host.app));
        String[] stored = {"LOADING", "EXPANDING", "SAVING"};
        // Each row gives isLoading, isExpanding and isSavingOrExpanding for one stored status:
        // EXPANDING also counts as loading, and SAVING counts only as saving.
        boolean[][] expected = {{true, false, false}, {true, true, true}, {false, false, true}};
        for (int i = 0; i < stored.length; i++) {
            // The status is stored under the key STATUS, in preferences named after A without its
            // final dot.
            host.app.getSharedPreferences(A.substring(0, A.length() - 1), 0).edit().putString("STATUS", stored[i]).commit();
            assertEquals(expected[i][0], Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.isLoading(host.app));
            assertEquals(expected[i][1], Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.isExpanding(host.app));
            assertEquals(expected[i][2], Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.isSavingOrExpanding(host.app));
        }
    }

    @Test
    public void otherManagerSavesLoadsAndExpands() {
        // Save, load and expand through the second manager, which writes its own file "other" and
        // keeps the description through the round trip.
        Audioplayer_1585839395_bd0ab13541_PlaylistManager.setCurrentPlaylist(playlist("b1"));
        Intent save = new Intent(B + "action.SAVE", null, host.app, Audioplayer_1585839395_bd0ab13541_PlaylistManager.class);
        assertEquals(B + "broadcast.PLAYLIST_SAVED", run(save.putExtra(BX + "FILENAME", "other")).getAction());
        Audioplayer_1585839395_bd0ab13541_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(B + "broadcast.PLAYLIST_LOADED", run(Audioplayer_1585839395_bd0ab13541_PlaylistManager.createLoadIntent(host.app, "other")).getAction());
        Intent expand = new Intent(B + "action.EXPAND", null, host.app, Audioplayer_1585839395_bd0ab13541_PlaylistManager.class);
        List<Intent> broadcasts = run(2, arrays(expand.putExtra(BX + "FILENAME", "other"), BX));
        assertEquals(B + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(B + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist expanded = Audioplayer_1585839395_bd0ab13541_PlaylistManager.getCurrentPlaylist();
        assertEquals("Favourites", expanded.description);
        assertSame(expanded, AudioService.playlist);
        assertEquals(4, expanded.tracks.size());
    }
}
