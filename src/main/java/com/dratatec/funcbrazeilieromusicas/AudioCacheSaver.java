/*
 * Persists a cache map that AudioCacheService already holds. The map is looked up by file name,
 * serialized into memory, then written to private storage in one go. Each start command first
 * moves the service into the foreground with the shared cache notification. The handler leaves the
 * foreground in finally, whatever the outcome. Stopping the service sets cancelled, which is
 * checked once, before the write.
 */
package com.dratatec.funcbrazeilieromusicas;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCache) to the file of
 * that name in the app's private files, and answers with a SAVED, CANCELLED or ERROR broadcast.
 * It is started with startForegroundService, so every start puts it in the foreground until the
 * save has ended.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.dratatec.funcbrazeilieromusicas.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.dratatec.funcbrazeilieromusicas.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dratatec.funcbrazeilieromusicas.AudioCacheSaver.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.dratatec.funcbrazeilieromusicas.extra.FILENAME";
    /**
     * Differs from AudioCacheUpdater's id 3, so the two services post separate notifications.
     */
    private static final int NOTIFICATION_ID = 2;
    /**
     * Set on the main thread when the service is stopped while a save runs on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the cache jobs, on the "audio_cache" channel that
     * AudioCacheService creates.
     */
    static Notification buildNotification(android.content.Context context, int icon) {
        // Shared with AudioCacheUpdater, which passes its own icon. setOnlyAlertOnce keeps
        // repeated starts from alerting the user again.
        return new NotificationCompat.Builder(context, "audio_cache").
                setContentTitle(context.getString(R.string.audio_manager_notification_channel)).
                setCategory(Notification.CATEGORY_SERVICE).
                setSmallIcon(icon).
                setOnlyAlertOnce(true).
                setShowWhen(false).
                build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super queues the intent, so every startForegroundService call is followed
        // by startForeground, even when intents queue up behind a running save.
        startForeground(NOTIFICATION_ID, buildNotification(this, android.R.drawable.ic_menu_save));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        try {
            // When nothing is registered under this name, the answer is ERROR and the file is not
            // touched.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                broadcast(BROADCAST_ERROR, fileName);
            } else if (cancelled) {
                broadcast(BROADCAST_CANCELLED, fileName);
            } else {
                try {
                    writeCache(this, fileName, cache);
                    broadcast(BROADCAST_SAVED, fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcast(BROADCAST_ERROR, fileName);
                }
            }
        } finally {
            // Runs for every handled intent, including the error and cancelled paths. Intents
            // still queued were already put in the foreground by their own onStartCommand.
            stopForeground(true);
        }
    }

    /**
     * Writes the whole map to the private file of the given name. The items are copied first, so
     * the file is not left half written by a change made meanwhile.
     */
    static void writeCache(android.content.Context context, String fileName, AudioCacheMap cache) throws IOException {
        // The map is serialized before the file is opened. If cache.write throws, openFileOutput
        // never runs, so the previous file keeps its contents.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        cache.write(bytes);
        FileOutputStream out = context.openFileOutput(fileName, MODE_PRIVATE);
        try {
            bytes.writeTo(out);
        } finally {
            // Closed in finally, so a failed write still releases the file.
            out.close();
        }
    }

    private void broadcast(String action, String fileName) {
        final Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
}
