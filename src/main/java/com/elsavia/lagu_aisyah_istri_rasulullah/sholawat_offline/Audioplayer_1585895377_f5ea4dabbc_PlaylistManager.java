/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, each job chosen
 * by the action string of the intent that started it. Every step records a PlaylistStatus both in
 * a field and in SharedPreferences, so other components can poll readStatus, isLoading and similar
 * helpers even when the service is not running. Outcomes go out as local broadcasts: loaded, not
 * loaded, expanded, saved or error. The latest playlist sits in a static field set on load or
 * expansion; the expand and save actions read it, and loaded or expanded playlists are also handed
 * to AudioService. A cancel intent is acted on in onStartCommand on the main thread, and the
 * worker checks the cancel flags after each long step.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper class to perform playlist-related operations.
 */
public class Audioplayer_1585895377_f5ea4dabbc_PlaylistManager extends IntentService {
    /**
     * Action names begin with the string returned by getActionPrefix(), while the EXTRA_ keys use
     * a shorter prefix. All of them are matched as exact strings, so changing one breaks every
     * sender and receiver that uses it.
     */
    private static final String ACTION_LOAD = "com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.Audioplayer_1585895377_f5ea4dabbc.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.Audioplayer_1585895377_f5ea4dabbc.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.Audioplayer_1585895377_f5ea4dabbc.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.Audioplayer_1585895377_f5ea4dabbc.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Public broadcast actions for receivers; error and not-loaded broadcasts carry EXTRA_STATUS,
     * a PlaylistStatus name that PlaylistStatus.valueOf can turn back into the constant.
     */
    public static final String BROADCAST_ERROR = "com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.Audioplayer_1585895377_f5ea4dabbc.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.STATUS";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.Audioplayer_1585895377_f5ea4dabbc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.Audioplayer_1585895377_f5ea4dabbc.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.Audioplayer_1585895377_f5ea4dabbc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.Audioplayer_1585895377_f5ea4dabbc.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Name of the SharedPreferences file that both saveStatus and readStatus use; the key STATUS
     * inside it holds an enum name.
     */
    private static final String prefsName = "com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.Audioplayer_1585895377_f5ea4dabbc.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Written on the worker thread and read by onDestroy and the broadcast helpers, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The load and save paths both replace this store; onDestroy and onStartCommand cancel
     * whichever one is current.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives any single service instance and is shared by every caller
     * of getCurrentPlaylist in the process.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread inside
     * onHandleIntent.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1585895377_f5ea4dabbc_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audioplayer_1585895377_f5ea4dabbc_PlaylistManager");
    }

    /**
     * Passing 0 as the maximum age means the file loads whatever its age, unlike the one-day
     * default used when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @param filename
     * @param maxAge maximum age in milliseconds, or 0 to always load
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null with status STALE when the file is too old. Example: maxAge 3600000 and a
        // file written two hours ago gives age 7200000, so STALE. A failed header sets
        // ERROR_LOADING; a cancelled one sets no status here, and onHandleIntent reports it.
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (null != loader) {
            try {
                // Taken before the header is read, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                loader.readHeader(this, filename);
                if (!(loader.isCancelled() || loader.isFailed())) {
                    long age = now - loader.timestamp;
                    // The age >= 0 test treats a timestamp later than now as stale; a maxAge of 0
                    // or less skips the age test.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent checks
                        // for cancellation or broadcasts anything.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Must stay ahead of the IOException catch, because FileNotFoundException is a
                // subclass and would otherwise never reach this branch.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads only the persisted value, so it works from any context; returns UNKNOWN when the key
     * is absent, and valueOf throws IllegalArgumentException if the stored text is not a constant
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (null != settings && settings.contains(STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every action and broadcast constant starts with this string, so a receiver can match the
     * whole family by prefix.
     */
    public static String getActionPrefix() {
        return "com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline.Audioplayer_1585895377_f5ea4dabbc.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or a failed write all end in ERROR_SAVING plus an
     * error broadcast; only a successful write returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            // Set before the write starts, so onDestroy, which skips cancellation while saving,
            // leaves a write in progress alone.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Only the filename is sent; the error broadcast carries no playlist id for saves.
        broadcastError(filename, null);
    }

    /**
     * Stores the status both in memory and in the shared preferences.
     *
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and broadcastPlaylistNotLoaded read it, so
        // a status must be set before those broadcasts are sent.
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * Broadcasts that a playlist has been successfully saved
     * @param filename
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a receiver that calls readStatus after a
                // broadcast already sees the status set before it.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error status when there was a problem with loading,
     * expanding, or saving a playlist.
     * 
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the in-memory status, so each caller sets the specific error status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a reference taken from the most recent call to
     * setCurrentPlaylist, or null if no such call has been made yet.
     * 
     * @return
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so none may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is still pending or running is cancelled unless a save is under way; a
        // running expander is always cancelled.
        if (status != PlaylistStatus.SAVING &&
                null != loader &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if (null != expander &&
                (expander.isPending() ||
                        expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            // Load flow: a null or empty filename goes straight to ERROR_LOADING; otherwise the
            // result is broadcast as loaded, not loaded or cancelled.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent.
                final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
                    // Cancellation overrides the result: even if a playlist was read, it is
                    // reported as CANCELLED_LOADING instead of loaded.
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (null != playlist) {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING; the status extra tells
                        // receivers which.
                        broadcastPlaylistNotLoaded(filename);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Expand flow: needs a playlist already set through setCurrentPlaylist; without one it
            // reports ERROR_EXPANDING with no filename or id.
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist currentPlaylist = Audioplayer_1585895377_f5ea4dabbc_PlaylistManager.currentPlaylist;
                if (null != currentPlaylist) {
                    String currentId = currentPlaylist.id;
                    // Each array resource id has to be supplied, since with the default 0
                    // getStringArray throws Resources.NotFoundException, which nothing here
                    // catches.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (null != currentPlaylist) {
                        Resources res = this.getResources();
                        if (null != res) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (null != expander) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies the playback state so the expanded playlist keeps the
                                // current track, shuffle, repeat mode and position.
                                expander.currentIndex = currentPlaylist.currentIndex;
                                expander.shuffle = currentPlaylist.shuffle;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expander.position = currentPlaylist.position;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel that arrived during expansion
                    // discards the result.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                        return;
                    }
                    if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service, the broadcast and the static field all get the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(playlist);  // synchronize service's playlist
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            // savePlaylist then sends its own saved or error broadcast, after the
                            // expanded one.
                            savePlaylist(playlist, filename);
                            return;
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist holds; if none is set, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
                return;
            }
            // Cancel intents also reach the queue because onStartCommand passes them to super, but
            // the work was already done there.
            if (ACTION_CANCEL.equals(action)) {
                // handled by onStartCommand
                return;
            }
        }
    }

    /**
     * @param playlist  must not be null
     * @param filename
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is stored before sending, so a receiver that calls getCurrentPlaylist sees
        // the new one.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a playlist has been successfully expanded
     * @param playlist
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored before sending for the same reason as on load.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which checks the store and the expander once more.
                this.stopSelf();
            }
        }
        // The superclass queues every intent, including cancel, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
