/*
 * Runs playlist loading, expanding and saving as background jobs on an IntentService worker
 * thread, one queued intent at a time. Each job records its progress through setStatus, which
 * keeps the status both in a field and in private SharedPreferences, so the static helpers such as
 * readStatus and isLoading can report it to other components. Results go out as local broadcasts.
 * The playlist last loaded or expanded is kept in a static field, and EXPAND and SAVE then work on
 * it. A CANCEL intent is caught in onStartCommand before it reaches the queue, and it flags
 * whichever loader or expander is running.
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

public class Audioplayer_1585839395_bd0ab13541_PlaylistManager extends IntentService {
    /**
     * Action names that onHandleIntent dispatches on; like every action string in this class, each
     * begins with the text returned by getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.example.lagu_aisyah_istri_rasulullah.sholawat_offline.Audioplayer_1585839395_bd0ab13541.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.lagu_aisyah_istri_rasulullah.sholawat_offline.Audioplayer_1585839395_bd0ab13541.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.lagu_aisyah_istri_rasulullah.sholawat_offline.Audioplayer_1585839395_bd0ab13541.PlaylistManager.action.SAVE";
    /**
     * Extra keys use a shorter prefix than the actions, without the class tag, so they cannot be
     * matched by getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.example.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.example.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.example.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.lagu_aisyah_istri_rasulullah.sholawat_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives one service instance. A successful LOAD or EXPAND sets it, and so
     * does setCurrentPlaylist; EXPAND reads it as its base and SAVE writes it out.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * These fields are written on the worker thread and read by onStartCommand and onDestroy on
     * the main thread, so volatile keeps each write visible across the two.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Only a CANCEL intent sets this; once set it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled = false;

    public Audioplayer_1585839395_bd0ab13541_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audioplayer_1585839395_bd0ab13541_PlaylistManager");
    }

    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1585839395_bd0ab13541_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns the age check in loadPlaylist off, so a load built here accepts a
        // playlist file of any age.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null unless the load finished, was not cancelled or failed, and is young enough. A
     * failed load sets ERROR_LOADING; a cancelled one sets no status here, and onHandleIntent
     * reports it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMs) {
        Playlist playlist = null;

        // A new store is made for each load and kept in the field, so onStartCommand or onDestroy
        // can mark it cancelled while the read is still in progress.
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                long start, timeElapsed;
                start = System.currentTimeMillis();
                playlistLoader.readHeader(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example: start 100000 and header timestamp 40000 give 60000 ms elapsed,
                    // which passes with the one-day default of 86400000.
                    timeElapsed = start - playlistLoader.timestamp;
                    // A negative elapsed time, meaning a header timestamp later than now, fails
                    // this test and is reported as STALE unless the age check is off.
                    if (maxAgeMs <= 0L || timeElapsed >= 0L && timeElapsed <= maxAgeMs) {
                        // readPlaylist runs before FRESH is set, so an IOException from it leaves
                        // ERROR_LOADING. AudioService receives the playlist before onHandleIntent
                        // stores it in currentPlaylist.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Static functions
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences file name must match the one in saveStatus, or the status is read from
        // a different file than it is written to.
        SharedPreferences prefs = ctx.getSharedPreferences("com.example.lagu_aisyah_istri_rasulullah.sholawat_offline.Audioplayer_1585839395_bd0ab13541.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant; setStatus writes only enum names through name().
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() { return "com.example.lagu_aisyah_istri_rasulullah.sholawat_offline.Audioplayer_1585839395_bd0ab13541.PlaylistManager."; }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING counts as loading here as well, so callers treat an expand as a load in
        // progress.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        boolean savingFailed = true;

        // A null playlist, a null file name or an empty file name skips the write and falls
        // through to ERROR_SAVING.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means a store left from an earlier LOAD can no longer be reached
            // by the cancel paths.
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, fileName);
                    savingFailed = false;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        // Reached after any of three failures: missing playlist, missing name, or an IOException
        // from write.
        if (savingFailed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // saveStatus uses commit, which writes synchronously, so readStatus sees the new value as
        // soon as this returns.
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_aisyah_istri_rasulullah.sholawat_offline.Audioplayer_1585839395_bd0ab13541.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.example.lagu_aisyah_istri_rasulullah.sholawat_offline.Audioplayer_1585839395_bd0ab13541.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_aisyah_istri_rasulullah.sholawat_offline.Audioplayer_1585839395_bd0ab13541.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status field is what gets reported, so every caller sets the status before
        // broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcast methods always find this
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left alone, so a write in progress is not flagged. Otherwise
        // the state is set directly to CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistStore.State.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist = null;
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before validation, so even a rejected request briefly shows
                // as loading to readStatus.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                playlist = loadPlaylist(fileName, maxAge);

                // A cancel that arrives after the load finished still wins here: AudioService has
                // already been handed the playlist, but currentPlaylist keeps its old value and an
                // error broadcast goes out instead.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // The broadcast carries whatever status loadPlaylist left, such as STALE,
                // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.lagu_aisyah_istri_rasulullah.sholawat_offline.Audioplayer_1585839395_bd0ab13541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.lagu_aisyah_istri_rasulullah.sholawat_offline.Audioplayer_1585839395_bd0ab13541.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current playlist; with none loaded, the branch at the
                // end reports ERROR_EXPANDING with no file name or id.
                Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist != null) {
                    Resources resources = null;
                    String oldPlaylistId = oldPlaylist.id;
                    // The four resource ids default to 0 when absent. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: an empty file name forces save to false whatever the extra says. A
                    // null name keeps the extra's value, and savePlaylist then ends in
                    // ERROR_SAVING.
                    boolean save = ("".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The expander starts from the old playlist's id and name and copies
                            // its description, artwork, author and language, so the expanded
                            // playlist keeps that metadata.
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.artwork = oldPlaylist.artwork;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.language = oldPlaylist.language;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // Only the expander's own cancelled state is checked after expanding; the
                    // cancelled flag was checked before the expansion began.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which currentPlaylist
                        // switches to just below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.lagu_aisyah_istri_rasulullah.sholawat_offline.Audioplayer_1585839395_bd0ab13541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) savePlaylist(playlist, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // SAVE writes whatever currentPlaylist holds; if nothing has been loaded or
                // expanded, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, on the thread that delivers the intent, because onHandleIntent
        // would only see it after the running job ends.
        if (intent != null &&
                ("com.example.lagu_aisyah_istri_rasulullah.sholawat_offline.Audioplayer_1585839395_bd0ab13541.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistStore.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which checks the loader and expander again.
            stopSelf();
        }

        // super still queues the CANCEL intent; onHandleIntent matches none of its three actions
        // for it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
