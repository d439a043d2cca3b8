/*
 * Launcher screen that lists the playlist's tracks in a grid, plays them and shows track info. On
 * create it binds AudioCacheService and asks the playlist manager to load the saved playlist. If
 * the load fails, the receiver asks for one to be built from resource arrays, and either success
 * fills the grid. A tap gets a player from PlayerFactory, and handleNewPlayer plays the cached
 * file or, when there is none, streams the URL and queues its download. A long press reads track
 * info on a worker thread and posts the result back through the main-looper handler.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen, the app's launcher activity: it shows the current playlist's tracks in a grid,
 * plays a tapped track and shows the info of a long-pressed one.
 */
public class Audioplayer_1585895377_f5ea4dabbc extends Activity {
    /** The file the playlist is saved in. */
    static final String PLAYLIST_FILE = "playlist";
    /** The cache map file the screen selects in AudioCacheService. */
    static final String CACHE_FILE = "audio_cache";

    /** What failed in the last player, shown to the user; null when nothing failed. */
    String errorDevice;
    /** The track info shown by dialog 2. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /** Set once the info fields hold the info of the last long-pressed track. */
    boolean infoAvailable;

    /** The player of the last tapped track, or null. */
    PlayerEngine player;
    /** The bound cache, or null until it is connected. */
    AudioCacheService cache;
    /** The running track-info reader, or null. */
    Thread infoTask;

    /**
     * Tied to the main looper so that results from the info thread run where views may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * These are single instances, so the same receiver and the same connection are unregistered
     * and unbound in onDestroy.
     */
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    private final CacheConnection cacheConnection = new CacheConnection();
    private Button playPause;
    private SeekBar trackSeek;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_screen);
        errorText = findViewById(R.id.error_text);
        trackSeek = findViewById(R.id.track_seek);
        playPause = findViewById(R.id.play_pause);
        playPause.setOnClickListener(v -> togglePlayPause());
        RecyclerView grid = findViewById(R.id.tracks);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);

        // Binding completes later in CacheConnection, so cache stays null until then and every use
        // checks for null; a track tapped before then is streamed and is not queued for download.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Registered before the load is started, so its reply cannot arrive with no receiver. An
        // intent matches a filter only if the filter lists each of the intent's categories, which
        // is why DEFAULT is added here.
        IntentFilter filter = new IntentFilter(Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and binding made in onCreate, then releases the player and drops
        // it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        if (player != null) player.release();
        player = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes the playlist from the track arrays: a new current playlist, expanded by the playlist
     * manager and saved after.
     */
    private void expandPlaylist() {
        // The new playlist is made current before the EXPAND request starts. The track arrays are
        // sent as resource ids, not as their contents, and SAVE_AFTER_EXPANDING asks for the
        // result to be stored under PLAYLIST_FILE, the file that onCreate loads.
        Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
        Intent intent = new Intent("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.Audioplayer_1585895377_f5ea4dabbc.PlaylistManager.action.EXPAND", null, this, Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.class);
        intent.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.FILES_RES_ID", R.array.files);
        intent.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.TITLES_RES_ID", R.array.titles);
        intent.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.descriptions);
        intent.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /** Asks for a player for the tapped track; TrackPlayerListener hands it to handleNewPlayer. */
    private void play(AudioItem item) {
        // Each tap gets a new listener that carries that tap's item to handleNewPlayer.
        PlayerFactory.createPlayer(new TrackPlayerListener(this, item));
    }

    /**
     * Releases the player before and plays the item: its cached copy when the cache has one,
     * else its URL, which the cache is then asked to download.
     */
    void handleNewPlayer(AudioItem item, PlayerEngine newPlayer) {
        // The previous player is released first so that only one plays, and errorDevice is cleared
        // so that an old failure is no longer shown.
        if (player != null) player.release();
        player = newPlayer;
        errorDevice = null;
        // When a track ends on its own, the seek bar is hidden and the control shows Play again.
        player.setOnFinished(() -> {
            hideTrackSeekFinished();
            refreshPlayPauseUI();
        });
        // item.path is the cache key. On the first tap the URL is streamed and a download is
        // queued; once the file is downloaded and exists, a later tap plays the local file.
        if (cache != null && cache.isAvailable(item.path)) {
            player.play(cache.getFilePath(item.path));
        } else {
            player.play(item.path);
            if (cache != null) cache.queueDownload(item.path);
        }
        // The refresh shows the seek bar when the track is playing; the hide call after it hides
        // the bar only when playback has not started.
        refreshPlayPauseUI();
        hideTrackSeekFinished();
    }

    private void togglePlayPause() {
        if (player != null) player.toggle();
        refreshPlayPauseUI();
    }

    /**
     * Shows the player's state: Play or Pause on the control, the track's position while it
     * plays, and errorDevice when set.
     */
    void refreshPlayPauseUI() {
        // The seek bar is filled only while a track is playing; otherwise it is left as it is, and
        // hideTrackSeekFinished hides it.
        boolean playing = player != null && player.isPlaying();
        playPause.setText(playing ? R.string.pause : R.string.play);
        if (playing) {
            trackSeek.setMax(player.getDuration());
            trackSeek.setProgress(player.getPosition());
            trackSeek.setVisibility(View.VISIBLE);
        }
        if (errorDevice != null) {
            errorText.setText(getString(R.string.unable_to_play, errorDevice));
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.GONE);
        }
    }

    /** Hides the track's seek bar once no track is playing. */
    void hideTrackSeekFinished() {
        // The bar is also hidden when there is no player at all.
        if (player == null || !player.isPlaying()) trackSeek.setVisibility(View.GONE);
    }

    /** Marks the track-info reader as done. */
    void infoTaskFinished() {
        infoTask = null;
    }

    /**
     * Shows dialog 3 and reads the item's info: off the main thread from the cached copy
     * (TrackInfoDialogListener, or TrackInfoErrorTask when it cannot be read), or none when there
     * is no cached copy (NoTrackInfoTask).
     */
    private void showTrackInfo(final AudioItem item) {
        // Cleared before the dialog is shown, so that dialog 2, through onPrepareDialog, never
        // shows an earlier track's info while this one is read.
        infoAvailable = false;
        showDialog(3);
        // Without a bound cache or a downloaded copy there is nothing local to read.
        // NoTrackInfoTask is posted rather than run directly, so it runs on a later pass of the
        // main loop, after showDialog.
        if (cache == null || !cache.isAvailable(item.path)) {
            handler.post(new NoTrackInfoTask(this, item));
            return;
        }
        // The path is taken on the main thread before the thread starts, so the worker never reads
        // the cache field, which turns null on disconnect.
        final String path = cache.getFilePath(item.path);
        final TrackInfoListener listener = new TrackInfoDialogListener(this, item);
        infoTask = new Thread(() -> {
            try {
                // Only a RuntimeException from read is caught. Either way the outcome is posted to
                // the handler, so the listener and the error task both run on the main thread.
                final TrackInfo info = TrackInfo.read(path);
                handler.post(() -> listener.onTrackInfo(info));
            } catch (RuntimeException e) {
                handler.post(new TrackInfoErrorTask(this));
            }
        });
        infoTask.start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // For managed dialogs, showDialog creates each id once through this method and reuses it,
        // so content that changes per showing belongs in onPrepareDialog.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        if (id == 2) {
            // The message is filled in by onPrepareDialog.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage("")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before every showing of dialog 2; while infoAvailable is false, the message is
        // empty.
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(infoAvailable
                    ? getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath)
                    : "");
        }
    }

    /** Shows the tracks of the current playlist once it is loaded or expanded, or makes it. */
    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means the load failed, so a playlist is built; LOADED and EXPANDED both
            // mean the current playlist is ready to show.
            if (Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                // The list is replaced as a whole, so a full notifyDataSetChanged is the update
                // that fits.
                adapter.tracks = Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.getCurrentPlaylist().tracks;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** Takes the cache from its LocalBinder and selects the screen's cache file. */
    private final class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The unchecked cast relies on the service returning a LocalBinder of itself.
            // setCurrentFile runs right away, so the screen's cache file is selected before any
            // later call.
            cache = ((LocalBinder<AudioCacheService>) service).getService();
            cache.setCurrentFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection to the service is lost. With cache null, taps fall back
            // to streaming and track info falls back to NoTrackInfoTask.
            cache = null;
        }
    }

    /** Grid cells showing the tracks' titles; a tap plays a track, a long press shows its info. */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        List<AudioItem> tracks = new ArrayList<>();

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Holders are recycled, so both listeners are set again on every bind to point at this
            // position's item.
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(v -> play(item));
            holder.itemView.setOnLongClickListener(v -> {
                showTrackInfo(item);
                // Returning true consumes the long press, so a tap is not fired as well.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(View itemView) {
            super(itemView);
        }
    }
}
