/*
 * Immutable value for one playlist entry; its only logic is the type test that makes callers fetch
 * a remote playlist's stream before playing.
 */
package com.dratatec.funcbrazeilieromusicas;

/**
 * One track of a playlist: where it is fetched from, what is shown for it and its type.
 */
public class AudioItem {
    /** Full URL of the track, or of a remote playlist when the type is m3u or pls. */
    public final String file;
    public final String title;
    public final String description;
    /** Track type from the track-types array: "mp3", "m3u" or "pls". */
    public final String type;

    public AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** True when the file is a remote playlist (m3u or pls) whose streams must be fetched first. */
    public boolean isRemotePlaylist() {
        // equalsIgnoreCase, so "M3U" also counts, and a null type gives false.
        return "m3u".equalsIgnoreCase(type) || "pls".equalsIgnoreCase(type);
    }
}
