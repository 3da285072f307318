/*
 * Applies one finished download to a cache that may not be loaded. The map is taken from
 * AudioCacheService's registry, else read from disk, else created empty. It is updated in memory
 * and written back with AudioCacheSaver.writeCache. Every intent with the right action gets a
 * result broadcast that copies back the file name, key, path and autoplay extras, so a receiver
 * can still start playback. Like the saver, every start enters the foreground and every handled
 * intent leaves it.
 */
package com.dratatec.funcbrazeilieromusicas;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file that is not the current one: ACTION_SET_DOWNLOADED
 * marks KEY as downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the registered map, else the
 * file's, else a new one) and saves that file. Answers with SAVED, CANCELLED or ERROR, handing
 * KEY, PATH and the autoplay extras back. It is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.dratatec.funcbrazeilieromusicas.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.dratatec.funcbrazeilieromusicas.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.dratatec.funcbrazeilieromusicas.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dratatec.funcbrazeilieromusicas.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dratatec.funcbrazeilieromusicas.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.dratatec.funcbrazeilieromusicas.extra.KEY";
    public static final String EXTRA_PATH = "com.dratatec.funcbrazeilieromusicas.extra.PATH";
    public static final String EXTRA_AUTOPLAY = "com.dratatec.funcbrazeilieromusicas.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.dratatec.funcbrazeilieromusicas.extra.AUTOPLAY_INTENT";
    /**
     * Differs from AudioCacheSaver's id 2.
     */
    private static final int NOTIFICATION_ID = 3;
    /**
     * Set on the main thread when the service is stopped while an update runs on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this, android.R.drawable.stat_sys_download_done));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a foreign action only leaves the foreground; no broadcast is sent.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            stopForeground(true);
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        // Starts as ERROR, so missing extras and a caught IOException both end in an ERROR
        // broadcast.
        String result = BROADCAST_ERROR;
        try {
            // The path may be empty; only null is rejected, while the file name and key must not
            // be empty.
            if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null) {
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if (cache == null) {
                    try {
                        cache = AudioCacheLoader.readCache(this, fileName);
                    } catch (FileNotFoundException e) {
                        // With no saved file yet, a new empty map of the default size is used, so
                        // the first download creates the cache file. This map is only written,
                        // never registered.
                        cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // Status is set last. A listener on a registered map is told only when path and
                // flag are already set, so isComplete is already true when it hears DOWNLOADED.
                cache.setPath(key, path);
                cache.setFlag(key, true);
                cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // Checked after the in-memory update: a registered map keeps the change, but the
                // file is not written.
                if (cancelled) {
                    result = BROADCAST_CANCELLED;
                } else {
                    AudioCacheSaver.writeCache(this, fileName, cache);
                    result = BROADCAST_SAVED;
                }
            }
        } catch (IOException e) {
            // A read or write failure is only logged; result stays ERROR.
            e.printStackTrace();
        } finally {
            // The foreground is left before the broadcast, on every path through the try.
            stopForeground(true);
        }
        final Intent broadcast = new Intent();
        broadcast.setAction(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
        broadcast.putExtra(EXTRA_KEY, key);
        broadcast.putExtra(EXTRA_PATH, path);
        broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The PendingIntent is copied only when the request carried one.
        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
