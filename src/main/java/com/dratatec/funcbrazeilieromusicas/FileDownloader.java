package com.dratatec.funcbrazeilieromusicas;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one intent at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. Every broadcast carries FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME and the AUTOPLAY extras of the start intent. ACTION_CANCEL stops the
 * download of its FROM_URI that was requested before the cancel, whether running or queued.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.dratatec.funcbrazeilieromusicas.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.dratatec.funcbrazeilieromusicas.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.dratatec.funcbrazeilieromusicas.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.dratatec.funcbrazeilieromusicas.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.dratatec.funcbrazeilieromusicas.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dratatec.funcbrazeilieromusicas.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_FROM_URI = "com.dratatec.funcbrazeilieromusicas.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dratatec.funcbrazeilieromusicas.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.dratatec.funcbrazeilieromusicas.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = "com.dratatec.funcbrazeilieromusicas.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.dratatec.funcbrazeilieromusicas.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dratatec.funcbrazeilieromusicas.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP = "com.dratatec.funcbrazeilieromusicas.extra.TIMESTAMP";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dratatec.funcbrazeilieromusicas.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.dratatec.funcbrazeilieromusicas.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.dratatec.funcbrazeilieromusicas.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.dratatec.funcbrazeilieromusicas.extra.ERROR_MESSAGE";
    private static final int TIMEOUT_MS = 30000;
    private static final long PROGRESS_INTERVAL_MS = 250;
    /**
     * Time of the latest cancel per URI. A download requested at or before that time is
     * cancelled. Written on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here on the main thread, since a queued ACTION_CANCEL would reach
        // onHandleIntent only after the download it cancels.
        if (intent != null) {
            if (!intent.hasExtra(EXTRA_TIMESTAMP)) {
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            }
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction()) && fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
            }
        }
        // The cancel intent is still queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final long requestTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(intent, "Nothing to download");
            return;
        }
        if (isCancelled(fromUri, requestTime)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent);
        // The data goes to a part file first, so a cancelled or failed download leaves neither a
        // partial file nor a damaged earlier copy at toPath.
        final File target = new File(toPath);
        final File partFile = new File(toPath + ".part");
        HttpURLConnection http = null;
        try {
            URLConnection connection = new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                if (code < 200 || code >= 300) {
                    broadcastError(intent, "HTTP " + code + " " + http.getResponseMessage() + ": " + fromUri);
                    return;
                }
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                mimeType = mimeType.split(";")[0].trim();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null) {
                    for (String type : unacceptable) {
                        if (type.equalsIgnoreCase(mimeType)) {
                            broadcastError(intent, "Unacceptable MIME type " + mimeType + ": " + fromUri);
                            return;
                        }
                    }
                }
            }
            long totalBytes = Math.max(connection.getContentLengthLong(), 0);
            File folder = target.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[16 * 1024];
                    long currentBytes = 0;
                    long lastProgress = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        if (isCancelled(fromUri, requestTime)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                        currentBytes += count;
                        long now = SystemClock.uptimeMillis();
                        if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                            lastProgress = now;
                            broadcastProgress(intent, currentBytes, totalBytes);
                        }
                    }
                    if (!cancelled) {
                        broadcastProgress(intent, currentBytes, totalBytes > 0 ? totalBytes : currentBytes);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (cancelled) {
                partFile.delete();
                broadcast(BROADCAST_CANCELLED, intent);
            } else if (target.exists() && !target.delete() || !partFile.renameTo(target)) {
                partFile.delete();
                broadcastError(intent, "Unable to write " + toPath);
            } else {
                broadcast(BROADCAST_DOWNLOADED, intent);
            }
        } catch (IOException e) {
            e.printStackTrace();
            partFile.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }

    private Intent createBroadcast(String action, Intent request) {
        final Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        broadcast.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        return broadcast;
    }

    private void broadcast(String action, Intent request) {
        broadcastManager.sendBroadcast(createBroadcast(action, request));
    }

    private void broadcastProgress(Intent request, long currentBytes, long totalBytes) {
        final Intent broadcast = createBroadcast(BROADCAST_PROGRESS, request);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, currentBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String message) {
        final Intent broadcast = createBroadcast(BROADCAST_ERROR, request);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }
}
