package com.dratatec.funcbrazeilieromusicas;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: where its tracks live (folder, the base URL of relative track files), what is shown
 * for it, and its tracks in order.
 */
public class Playlist {
    public final String id;
    public final String name;
    public String folder;
    public String album;
    public String artist;
    public String coverUrl;
    public String sourceTitle;
    public int disk;
    public int track;
    public int totalTracks;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes a playlist file in the app's private files. The file starts with a version
     * and the time it was written, which open reads before read reads the rest.
     */
    static class PlaylistStore {
        enum Reason { NONE, CANCELLED, FAILED }

        private static final int VERSION = 1;

        /** Set to CANCELLED from another thread to stop a read or write. */
        volatile Reason stopReason = Reason.NONE;
        /** When the file was written, in ms since the epoch. */
        long timestamp;
        private final Playlist playlist;
        private DataInputStream in;
        private volatile boolean reading;
        private volatile boolean writing;

        PlaylistStore() {
            this(null);
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isReading() {
            return reading;
        }

        boolean isWriting() {
            return writing;
        }

        boolean isCancelled() {
            return stopReason == Reason.CANCELLED;
        }

        boolean hasFailed() {
            return stopReason == Reason.FAILED;
        }

        /**
         * Reads the file and its header. Throws FileNotFoundException when there is no such file.
         */
        void open(Context context, String filename) throws IOException {
            reading = true;
            try (InputStream file = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = file.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
                in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
                if (!isCancelled()) {
                    if (in.readInt() != VERSION) {
                        throw new IOException("Unknown playlist file version: " + filename);
                    }
                    timestamp = in.readLong();
                }
            } catch (IOException e) {
                if (!(e instanceof FileNotFoundException)) {
                    stopReason = Reason.FAILED;
                }
                throw e;
            } finally {
                reading = false;
            }
        }

        /** Reads the rest of the opened file: the playlist and every track. Null when cancelled. */
        Playlist read(Context context) throws IOException {
            if (in == null) {
                throw new IOException("Playlist file not open");
            }
            reading = true;
            try {
                final Playlist result = new Playlist(readString(), readString());
                result.folder = readString();
                result.album = readString();
                result.artist = readString();
                result.coverUrl = readString();
                result.sourceTitle = readString();
                result.disk = in.readInt();
                result.track = in.readInt();
                result.totalTracks = in.readInt();
                for (int count = in.readInt(); count > 0; count--) {
                    if (isCancelled()) {
                        return null;
                    }
                    result.tracks.add(new AudioItem(readString(), readString(), readString(),
                            readString()));
                }
                return isCancelled() ? null : result;
            } catch (IOException e) {
                stopReason = Reason.FAILED;
                throw e;
            } finally {
                in = null;
                reading = false;
            }
        }

        /**
         * Writes the playlist to the file, stamped with the current time. A cancelled write
         * leaves the file as it was and throws InterruptedIOException.
         */
        void save(Context context, String filename) throws IOException {
            writing = true;
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final DataOutputStream out = new DataOutputStream(bytes);
                final long now = System.currentTimeMillis();
                out.writeInt(VERSION);
                out.writeLong(now);
                writeString(out, playlist.id);
                writeString(out, playlist.name);
                writeString(out, playlist.folder);
                writeString(out, playlist.album);
                writeString(out, playlist.artist);
                writeString(out, playlist.coverUrl);
                writeString(out, playlist.sourceTitle);
                out.writeInt(playlist.disk);
                out.writeInt(playlist.track);
                out.writeInt(playlist.totalTracks);
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks) {
                    if (isCancelled()) {
                        break;
                    }
                    writeString(out, item.file);
                    writeString(out, item.title);
                    writeString(out, item.description);
                    writeString(out, item.type);
                }
                if (isCancelled()) {
                    throw new InterruptedIOException("Playlist save cancelled: " + filename);
                }
                try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    bytes.writeTo(file);
                }
                timestamp = now;
            } catch (IOException e) {
                if (!isCancelled()) {
                    stopReason = Reason.FAILED;
                }
                throw e;
            } finally {
                writing = false;
            }
        }

        private String readString() throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }
    }

    /**
     * Builds a new playlist with the same id and name from string arrays of track files, titles,
     * descriptions and types. Relative track files are resolved against folder.
     */
    static class PlaylistExpander {
        private static final int QUEUED = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;

        final String id;
        final String name;
        String folder;
        String album;
        String artist;
        String coverUrl;
        String sourceTitle;
        int disk;
        int track;
        int totalTracks;
        private volatile int state = QUEUED;
        private volatile boolean cancelled;
        private Playlist result;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        boolean isRunning() {
            return state == RUNNING;
        }

        boolean isQueued() {
            return state == QUEUED;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
        }

        /**
         * One track per file. A missing title is the file name, a missing description is empty
         * and a missing type is mp3.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            state = RUNNING;
            final Playlist playlist = new Playlist(id, name);
            playlist.folder = folder;
            playlist.album = album;
            playlist.artist = artist;
            playlist.coverUrl = coverUrl;
            playlist.sourceTitle = sourceTitle;
            playlist.disk = disk;
            playlist.track = track;
            playlist.totalTracks = totalTracks;
            for (int i = 0; i < files.length && !cancelled; i++) {
                final String file = files[i];
                String url = file;
                if (!file.contains("://") && folder != null) {
                    url = folder + (folder.endsWith("/") ? "" : "/") + file;
                }
                playlist.tracks.add(new AudioItem(url,
                        i < titles.length ? titles[i] : file.substring(file.lastIndexOf('/') + 1),
                        i < descriptions.length ? descriptions[i] : "",
                        i < trackTypes.length ? trackTypes[i] : "mp3"));
            }
            result = cancelled ? null : playlist;
            state = DONE;
            return this;
        }

        /** The expanded playlist, or null when cancelled or not expanded. */
        Playlist getResult() {
            return result;
        }
    }
}
