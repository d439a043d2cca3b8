/*
 * Reads artist, album and genre from a local file through MediaMetadataRetriever. It returns them
 * with empty strings in place of absent values, or returns null when all three are absent.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** The artist, album and genre of a track, as its file's metadata gives them. */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;

    /**
     * Reads the metadata of a local file. A field the file lacks is "".
     *
     * @param path the file's path
     * @return the info, or null when the file has none of artist, album and genre
     * @throws RuntimeException when the file cannot be read
     */
    public static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource throws IllegalArgumentException for a path it cannot open. The
            // exception is not caught here, so it reaches the caller after finally has released
            // the retriever.
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // For example, a file with only an album tag yields artist "", the tagged album, and
            // genre "".
            if (artist == null && album == null && genre == null) return null;
            TrackInfo info = new TrackInfo();
            info.artist = artist != null ? artist : "";
            info.album = album != null ? album : "";
            info.genre = genre != null ? genre : "";
            return info;
        } finally {
            try {
                // release runs on every path, including the null return and thrown exceptions, so
                // the retriever's native resources are freed.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }
}
