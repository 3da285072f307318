/*
 * Plays playlist tracks with a single MediaPlayer, which is released and recreated for every
 * track. The playlist lives in a static volatile field set by the playlist manager callbacks, so
 * the service uses whichever list was reported last. play either resolves a remote playlist
 * through PlaylistRequest and calls itself again with the first stream URL, or plays a direct URL.
 * It uses the cached file instead when the audio cache marks the track complete and the file
 * exists. When a track ends, playback moves to the next index and stops after the last track.
 */
package com.dratatec.funcbrazeilieromusicas;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * The player service: plays a track of the playlist the PlaylistManagers last reported, from its
 * downloaded copy when the audio cache has one, else from its URL, and goes on to the next track
 * when one ends.
 */
public class AudioService extends Service {
    public static final String ACTION_PLAY = "com.dratatec.funcbrazeilieromusicas.AudioService.action.PLAY";
    /** Index of the track in the playlist. */
    public static final String EXTRA_INDEX = "com.dratatec.funcbrazeilieromusicas.AudioService.extra.INDEX";
    /** A stream to play in place of the track's own file (the stream of a remote playlist). */
    public static final String EXTRA_URL = "com.dratatec.funcbrazeilieromusicas.AudioService.extra.URL";

    /** The playlist the player plays from, as the PlaylistManagers last reported it. */
    private static volatile Playlist playlist;

    private MediaPlayer player;
    /**
     * Stays -1 until the first play; it is set before the player is built, so it holds the
     * requested track even if preparing fails.
     */
    private int index = -1;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static Intent playIntent(Context context, int index, String url) {
        // Explicit component with the PLAY action; onStartCommand ignores intents with any other
        // action.
        final Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_INDEX, index);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    /** The track being played, or -1. */
    int getIndex() {
        return index;
    }

    MediaPlayer getPlayer() {
        return player;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // A missing index extra means track 0.
            play(intent.getIntExtra(EXTRA_INDEX, 0), intent.getStringExtra(EXTRA_URL));
        }
        // NOT_STICKY: if the system kills the service, it is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /** Plays track index of the playlist; a remote playlist's first stream is fetched first. */
    private void play(final int trackIndex, String url) {
        // Read once into a local, so a playlist swapped in meanwhile cannot change the list
        // between the range check and get.
        final Playlist current = playlist;
        if (url == null) {
            // An index out of range ends playback silently. This is how playback stops after the
            // last track: with 3 tracks, the end of track 2 calls play(3, null), which returns
            // here.
            if (current == null || trackIndex < 0 || trackIndex >= current.tracks.size()) {
                return;
            }
            final AudioItem item = current.tracks.get(trackIndex);
            if (item.isRemotePlaylist()) {
                new PlaylistRequest(item.file, new PlaylistRequest.Listener() {
                    @Override
                    public void onResult(PlaylistResult result) {
                        if (!result.urls.isEmpty()) {
                            // The URL is non-null on re-entry, so the remote check is skipped; an
                            // empty result plays nothing.
                            play(trackIndex, result.urls.get(0));
                        }
                    }

                    @Override
                    public void onMessage(String message, int code) {
                        Log.w("AudioService", message);
                    }
                }).start();
                return;
            }
            url = item.file;
        }
        // With an explicit URL the index is not range-checked; it is just recorded.
        index = trackIndex;
        // The previous player is released before a new one is made, so at most one player holds
        // the audio.
        release();
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starting waits for prepareAsync to finish, so the main thread is not blocked
                // while a stream buffers.
                mp.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Uses the index field as it stands when the track ends, not the trackIndex
                // captured here.
                play(index + 1, null);
            }
        });
        try {
            player.setDataSource(cachedPath(url));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w("AudioService", "Unable to play " + url, e);
            release();
        }
    }

    /** The downloaded copy of url when the app's audio cache holds it, else url itself. */
    private static String cachedPath(String url) {
        final AudioCacheMap cache = AudioCacheService.getCache(Audioplayer_1598379714_60505ac2bd.AUDIO_CACHE_FILE);
        // All three checks must pass: the map is registered, the item is complete, and the file is
        // still on disk. A stale entry falls back to streaming the URL.
        if (cache != null && cache.isComplete(url) && new File(cache.getPath(url)).exists()) {
            return cache.getPath(url);
        }
        return url;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
