/*
 * Reads a track's artist, album and genre tags with MediaMetadataRetriever into an immutable
 * value. read() returns null only when all three tags are absent, so a partly tagged track still
 * yields an object with some null fields.
 */
package com.dratatec.funcbrazeilieromusicas;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Artist, album and genre tags of a track, read from its media.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the tags of a local file or a URL. Blocks, so call it off the main thread.
     *
     * @return the tags, or null when the media has none of them
     * @throws RuntimeException when the media can't be read
     */
    static TrackInfo read(String source) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A "://" marks a URL, which goes through the overload that takes request headers
            // (here an empty map), and anything else is opened as a file path.
            if (source.contains("://")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // One tag is enough: a track with only an artist gives a TrackInfo whose album and
            // genre are null.
            if (artist == null && album == null && genre == null) {
                return null;
            }
            return new TrackInfo(artist, album, genre);
        } finally {
            try {
                // Runs in finally so the retriever is freed even when setDataSource or extraction
                // throws, and its IOException is swallowed so it never replaces the result or the
                // original exception.
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }
}
