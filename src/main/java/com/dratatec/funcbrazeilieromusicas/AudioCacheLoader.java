/*
 * Loads a saved audio cache map on the IntentService worker thread and hands it to
 * AudioCacheService under its file name. Every non-null intent is answered by a local broadcast
 * that carries the file name and the MERGE_AND_DELETE flag unchanged, so a receiver can match the
 * result to its request. Stopping the service sets the cancelled flag. The worker then reports
 * CANCELLED instead of registering the map it has just read.
 */
package com.dratatec.funcbrazeilieromusicas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files into a new map, registers it under
 * that name (AudioCacheService.registerCache) and answers with LOADED, FILE_NOT_FOUND, CANCELLED
 * or ERROR, handing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Result actions; each carries EXTRA_FILENAME and EXTRA_MERGE_AND_DELETE exactly as they
     * arrived.
     */
    public static final String BROADCAST_LOADED = "com.dratatec.funcbrazeilieromusicas.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.dratatec.funcbrazeilieromusicas.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.dratatec.funcbrazeilieromusicas.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dratatec.funcbrazeilieromusicas.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.dratatec.funcbrazeilieromusicas.extra.FILENAME";
    /**
     * The loader only passes this flag through; it never acts on it, so the broadcast receiver
     * decides what to do with the loaded map.
     */
    public static final String EXTRA_MERGE_AND_DELETE = "com.dratatec.funcbrazeilieromusicas.extra.MERGE_AND_DELETE";
    /**
     * Set on the main thread when the service is stopped while a load runs on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Taken once in onCreate, which runs before any onHandleIntent, so broadcast never finds
        // it null.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Nothing interrupts a read already running; the flag only takes effect when the worker
        // checks it after readCache returns.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // A missing or empty name is answered with ERROR without opening any file; a null name is
        // still put into the broadcast.
        if (fileName == null || fileName.length() == 0) {
            broadcast(BROADCAST_ERROR, fileName, mergeAndDelete);
            return;
        }
        try {
            AudioCacheMap cache = readCache(this, fileName);
            // The check runs after the whole file is read, so a stopped service still reads the
            // file but does not register the map.
            if (cancelled) {
                broadcast(BROADCAST_CANCELLED, fileName, mergeAndDelete);
            } else {
                AudioCacheService.registerCache(fileName, cache);
                broadcast(BROADCAST_LOADED, fileName, mergeAndDelete);
            }
        } catch (FileNotFoundException e) {
            broadcast(BROADCAST_FILE_NOT_FOUND, fileName, mergeAndDelete);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, fileName, mergeAndDelete);
        }
    }

    /**
     * Reads the private file of the given name written by AudioCacheSaver.writeCache.
     *
     * @throws FileNotFoundException when there is no such file
     */
    static AudioCacheMap readCache(android.content.Context context, String fileName) throws IOException {
        FileInputStream in = context.openFileInput(fileName);
        try {
            // The map is capped at the default size and has no delete listener. Records beyond the
            // cap are dropped during the read, and their files are deleted without any notice.
            return AudioCacheMap.read(in, AudioCacheService.defaultCacheSize(), null);
        } finally {
            // Runs on success and on a parse failure, so the file handle is always released.
            in.close();
        }
    }

    private void broadcast(String action, String fileName, boolean mergeAndDelete) {
        final Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        broadcastManager.sendBroadcast(intent);
    }
}
