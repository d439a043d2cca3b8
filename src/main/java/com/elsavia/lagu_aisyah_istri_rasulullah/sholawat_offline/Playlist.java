/*
 * Holds a playlist's metadata, its playback state and its tracks, plus two helpers that produce
 * one. PlaylistStore keeps it in a private app file as a binary stream in this order: a long
 * timestamp, six UTF strings, the index, the shuffle flag, the repeat mode, the position, a track
 * count, then four UTF strings per track. write and readPlaylist must keep that order in step.
 * PlaylistExpander builds a playlist from parallel arrays. Both helpers expose a volatile state
 * that another thread can poll or cancel while the work runs.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its playback state (current index, shuffle, repeat mode, position).
 */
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
    /**
     * The list is final, so callers add and remove tracks rather than replace it; readPlaylist and
     * getPlaylist fill it with add and addAll.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes a playlist file in the app's files folder: a header holding the time the
     * file was written, then the playlist. The managers set state to CANCELLED from outside; a read
     * that sees it stops.
     */
    public static class PlaylistStore {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * Volatile so that a CANCELLED set on another thread is seen at the reader's next check.
         * The checks happen only at the start of readHeader and readPlaylist, so a read already
         * underway still completes.
         */
        public volatile State state = State.PENDING;
        /** The time the file was written, in milliseconds, as readHeader or write set it. */
        public long timestamp;
        /**
         * Set only by the writing constructor; write needs it.
         */
        private Playlist playlist;
        /**
         * Set by readHeader and used by open, so readPlaylist needs readHeader to have run first.
         */
        private String filename;

        /**
         * A store for reading: call readHeader, then readPlaylist.
         */
        public PlaylistStore() {
        }

        /** A store that writes this playlist. */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the header of the file into timestamp.
         *
         * @throws java.io.FileNotFoundException when the file does not exist
         */
        public void readHeader(Context context, String filename) throws IOException {
            // A cancelled store returns without touching state or timestamp, so timestamp keeps
            // its earlier value.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            this.filename = filename;
            // Only the first 8 bytes are read; the file is closed again at once, and readPlaylist
            // reopens it.
            try (DataInputStream in = open(context)) {
                timestamp = in.readLong();
            } catch (IOException e) {
                // state is set before rethrowing, so pollers see FAILED while the caller still
                // gets the cause, including FileNotFoundException for a missing file.
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Reads the playlist that follows the header of the file readHeader read.
         *
         * @return the playlist, or null when the store was cancelled
         */
        public Playlist readPlaylist(Context context) throws IOException {
            if (isCancelled()) {
                return null;
            }
            try (DataInputStream in = open(context)) {
                // The header is skipped because each read opens the file afresh from its start.
                in.readLong();
                // The id and then the name are read, as write wrote them. Each readUTF takes a
                // two-byte length followed by modified UTF-8 bytes.
                Playlist playlist = new Playlist(in.readUTF(), in.readUTF());
                playlist.description = in.readUTF();
                playlist.artwork = in.readUTF();
                playlist.author = in.readUTF();
                playlist.language = in.readUTF();
                playlist.currentIndex = in.readInt();
                playlist.shuffle = in.readBoolean();
                playlist.repeatMode = in.readInt();
                playlist.position = in.readLong();
                // A count of zero or less yields no tracks; a count of 3 makes the loop read 12
                // strings.
                for (int count = in.readInt(); count > 0; count--) {
                    AudioItem item = new AudioItem();
                    item.title = in.readUTF();
                    item.path = in.readUTF();
                    item.description = in.readUTF();
                    item.trackType = in.readUTF();
                    playlist.tracks.add(item);
                }
                // Success marks FINISHED even if CANCELLED was set during the read, since state is
                // not checked again here.
                state = State.FINISHED;
                return playlist;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /** Writes the header with the current time, then the playlist, replacing the file. */
        public void write(Context context, String filename) throws IOException {
            // write does not check for cancellation; it always runs and starts by setting RUNNING.
            state = State.RUNNING;
            // timestamp is set before writing begins, so it holds the new time even if the write
            // fails.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces the file's existing content. The buffered output reaches the
            // file when try-with-resources closes the stream.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                // writeUTF throws NullPointerException for a null field. It throws
                // UTFDataFormatException, an IOException, when a string's encoding exceeds 65535
                // bytes, and that case sets FAILED.
                out.writeUTF(playlist.id);
                out.writeUTF(playlist.name);
                out.writeUTF(playlist.description);
                out.writeUTF(playlist.artwork);
                out.writeUTF(playlist.author);
                out.writeUTF(playlist.language);
                out.writeInt(playlist.currentIndex);
                out.writeBoolean(playlist.shuffle);
                out.writeInt(playlist.repeatMode);
                out.writeLong(playlist.position);
                // The count goes before the tracks so that readPlaylist knows how many four-string
                // groups follow.
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks) {
                    out.writeUTF(item.title);
                    out.writeUTF(item.path);
                    out.writeUTF(item.description);
                    out.writeUTF(item.trackType);
                }
                state = State.FINISHED;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Opens filename freshly each time, behind a buffer; callers close the stream with
         * try-with-resources.
         */
        private DataInputStream open(Context context) throws IOException {
            return new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a new playlist with the given id and name, the fields set on it, and one track per
     * file of the arrays handed to expand.
     */
    public static class PlaylistExpander {
        /**
         * getPlaylist copies these fields onto the playlist, so set them before calling it.
         */
        public String description = "";
        public String artwork = "";
        public String author = "";
        public String language = "";
        public int currentIndex;
        public boolean shuffle;
        public int repeatMode;
        public long position;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so that cancel called from another thread stops the loop in expand at its next
         * check.
         */
        private volatile PlaylistStore.State state = PlaylistStore.State.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Makes one track per file, with the title, description and track type at the same index;
         * stops when cancelled.
         *
         * @return this expander
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander adds nothing and stays CANCELLED.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistStore.State.RUNNING;
            // The arrays are parallel: titles, descriptions and trackTypes need at least
            // files.length entries, else ArrayIndexOutOfBoundsException is thrown. Cancellation is
            // checked before each file, and tracks added before a cancel stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.path = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.trackType = trackTypes[i];
                tracks.add(item);
            }
            // Only a run that was not cancelled becomes FINISHED; a cancel during the loop leaves
            // CANCELLED. Calling expand twice appends both sets of tracks.
            if (isRunning()) {
                state = PlaylistStore.State.FINISHED;
            }
            return this;
        }

        /** @return a new playlist with the id, name, fields and tracks of this expander */
        public Playlist getPlaylist() {
            // Each call builds a new Playlist, so a call made before expand finishes gets only the
            // tracks added so far.
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.language = language;
            playlist.currentIndex = currentIndex;
            playlist.shuffle = shuffle;
            playlist.repeatMode = repeatMode;
            playlist.position = position;
            // The new list is separate, but it shares the AudioItem objects with the expander, so
            // a change to an item shows in both.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            state = PlaylistStore.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistStore.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.State.CANCELLED;
        }
    }
}
