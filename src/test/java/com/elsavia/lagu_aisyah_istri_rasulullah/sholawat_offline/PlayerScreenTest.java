/*
 * Robolectric tests for the player screen Audioplayer_1585895377_f5ea4dabbc: its four-track grid,
 * playback and the Play/Pause button, download queuing, the error text and the track info dialogs.
 * The cache service is bound before each test. Each test then starts the screen, waits for the
 * grid and drives it with clicks and long presses. Playback and metadata come from Robolectric's
 * shadows, registered per data source, so the track URLs need no server.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * No server listens here; the shadow media player answers for this URL once it is registered.
     */
    private static final String TRACK = "http://127.0.0.1:8642/sholawat_badar.mp3";
    private final AndroidHost host = new AndroidHost();
    private AudioCacheService cache;

    @Before
    public void bind() {
        cache = host.bindCache();
    }

    /** Starts the screen and waits until its grid shows the four placeholder tracks. */
    private Audioplayer_1585895377_f5ea4dabbc start() {
        Audioplayer_1585895377_f5ea4dabbc screen = Robolectric.buildActivity(Audioplayer_1585895377_f5ea4dabbc.class).setup().get();
        // The grid fills in asynchronously, so the test waits until all four cells are there.
        assertTrue(host.await(() -> grid(screen).getChildCount() == 4));
        return screen;
    }

    private static RecyclerView grid(Audioplayer_1585895377_f5ea4dabbc screen) {
        return screen.findViewById(R.id.tracks);
    }

    private static View cell(Audioplayer_1585895377_f5ea4dabbc screen, int position) {
        return grid(screen).getChildAt(position);
    }

    private static String text(Audioplayer_1585895377_f5ea4dabbc screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void startExpandsAndSavesTheTrackArraysThenLoadsThem() {
        // Recorded before the screen starts so that the first save is not missed.
        List<Intent> saved = host.record(Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        Audioplayer_1585895377_f5ea4dabbc screen = start();
        assertTrue(host.await(() -> saved.size() == 1));
        assertEquals("Sholawat Badar", ((TextView) cell(screen, 0)).getText().toString());
        assertEquals("Ya Nabi Salam", ((TextView) cell(screen, 3)).getText().toString());

        // Clearing the current playlist makes the second start read the saved file: one load and
        // no second save.
        Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.setCurrentPlaylist(null);
        List<Intent> loaded = host.record(Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        start();
        assertEquals(1, loaded.size());
        assertEquals(1, saved.size());
    }

    @Test
    public void tapPlaysTheUrlAndQueuesItsDownload() throws IOException {
        // Registering media info lets the shadow player open this URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo());
        Audioplayer_1585895377_f5ea4dabbc screen = start();
        cell(screen, 0).performClick();
        assertTrue(screen.player.isPlaying());
        // Playing a URL that is not cached queues its download.
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getCacheItem(TRACK).status);
        assertEquals("Pause", text(screen, R.id.play_pause));
        screen.findViewById(R.id.play_pause).performClick();
        assertFalse(screen.player.isPlaying());
        assertEquals("Play", text(screen, R.id.play_pause));

        // a source that cannot be opened is recorded and shown
        String broken = "http://127.0.0.1:8642/sholawat_nabi.mp3";
        // Opening this source throws, which the screen records in errorDevice and shows in the
        // error text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unreachable"));
        cell(screen, 1).performClick();
        assertEquals(broken, screen.errorDevice);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.error_text).getVisibility());
        assertEquals("Unable to play " + broken, text(screen, R.id.error_text));

        // a cached copy plays from its file, with no download
        String path = cached("http://127.0.0.1:8642/thalaal_badru.mp3");
        // Only the file path is registered, so the track can only play from its cached file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo());
        cell(screen, 2).performClick();
        assertTrue(screen.player.isPlaying());
        // The status stays READY because no download was queued for a cached track.
        assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem("http://127.0.0.1:8642/thalaal_badru.mp3").status);
        assertEquals(View.GONE, screen.findViewById(R.id.error_text).getVisibility());
    }

    /** Long-presses a track, sees the progress dialog and waits for the info dialog's text. */
    private String info(Audioplayer_1585895377_f5ea4dabbc screen, int position) {
        // Robolectric prepares a managed dialog only when it creates it, Android at each show
        screen.removeDialog(2);
        cell(screen, position).performLongClick();
        // The progress dialog shows first while the info is gathered; infoAvailable turns true
        // once the info is ready.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(host.await(() -> screen.infoAvailable));
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Puts a local copy of the track into the cache and returns its path. */
    private String cached(String url) throws IOException {
        // The file is named after the URL's last segment, such as "sholawat_nabi.mp3", in the
        // app's files directory.
        File file = new File(host.app.getFilesDir(), url.substring(url.lastIndexOf('/') + 1));
        // createNewFile returns false if the file already exists, so each URL can be cached only
        // once per test.
        assertTrue(file.createNewFile());
        // The entry goes into the map named by the screen's CACHE_FILE, so the screen finds it.
        AudioCacheMap map = AudioCacheService.getCache(Audioplayer_1585895377_f5ea4dabbc.CACHE_FILE);
        map.setPath(url, file.getPath());
        map.setDownloaded(url, true);
        return file.getPath();
    }

    @Test
    public void longPressShowsTheTrackInfo() throws IOException {
        Audioplayer_1585895377_f5ea4dabbc screen = start();
        // no local file: no metadata (NoTrackInfoTask)
        assertEquals("Title: Sholawat Badar\nArtist: \nAlbum: \nGenre: \nComment: \nPath: " + TRACK, info(screen, 0));

        // a local file with metadata (TrackInfoDialogListener)
        String path = cached("http://127.0.0.1:8642/sholawat_nabi.mp3");
        // Metadata is keyed by the cached file's path, not by the URL.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Haddad Alwi");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Religi");
        assertEquals("Title: Sholawat Nabi\nArtist: Haddad Alwi\nAlbum: \nGenre: Religi\nComment: \nPath: http://127.0.0.1:8642/sholawat_nabi.mp3",
                info(screen, 1));

        // a local file without metadata (TrackInfoDialogListener with none)
        cached("http://127.0.0.1:8642/thalaal_badru.mp3");
        // Only the first fields are checked for a track with no metadata.
        assertTrue(info(screen, 2).startsWith("Title: Thala'al Badru\nArtist: \nAlbum: \n"));

        // a file the retriever cannot read (TrackInfoErrorTask)
        path = cached("http://127.0.0.1:8642/ya_nabi_salam.mp3");
        // The retriever fails on this file, so no info text is produced and a toast is shown
        // instead.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        cell(screen, 3).performLongClick();
        assertTrue(host.await(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast())));
    }
}
