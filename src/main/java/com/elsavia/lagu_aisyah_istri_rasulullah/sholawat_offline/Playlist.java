package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** SKELETON: to be written. */
public class Playlist {
    public String id;
    public String name;
    public String description = "";
    public String artwork = "";
    public String author = "";
    public String language = "";
    public int currentIndex;
    public boolean shuffle;
    public int repeatMode;
    public long position;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) { this.id = id; this.name = name; }

    public static class PlaylistStore {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        public volatile State state = State.PENDING;
        public long timestamp;

        public PlaylistStore() { }
        public PlaylistStore(Playlist playlist) { }

        public void readHeader(Context context, String filename) throws IOException { throw new UnsupportedOperationException(); }
        public Playlist readPlaylist(Context context) throws IOException { throw new UnsupportedOperationException(); }
        public void write(Context context, String filename) throws IOException { throw new UnsupportedOperationException(); }
        public boolean isPending() { return state == State.PENDING; }
        public boolean isRunning() { return state == State.RUNNING; }
        public boolean isCancelled() { return state == State.CANCELLED; }
        public boolean isFailed() { return state == State.FAILED; }
    }

    public static class PlaylistExpander {
        public String description = "";
        public String artwork = "";
        public String author = "";
        public String language = "";
        public int currentIndex;
        public boolean shuffle;
        public int repeatMode;
        public long position;

        public PlaylistExpander(String id, String name) { }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { throw new UnsupportedOperationException(); }
        public Playlist getPlaylist() { throw new UnsupportedOperationException(); }
        public void cancel() { }
        public boolean isPending() { return false; }
        public boolean isRunning() { return false; }
        public boolean isCancelled() { return false; }
    }
}
