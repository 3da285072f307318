/*
 * Keeps an in-memory audio cache, an AudioCacheMap selected by cache-file name, and coordinates
 * the helper services that download files, load and save cache files, and record downloads into
 * other cache files. Requests arrive through onStartCommand or bound-client calls and are passed
 * to FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater. Those services answer
 * with local broadcasts, which the four inner receivers registered in onCreate turn into status
 * updates, pending-download bookkeeping and AudioCache broadcasts for other listeners.
 * downloadFile raises one shared foreground notification per started download, and it is removed
 * when activeDownloadCount falls back to zero, which is also when the cache is saved if
 * lastChangeTime is later than lastSaveTime. A static registry shares AudioCacheMap instances by
 * file name across the whole process.
 */
package com.dratatec.funcbrazeilieromusicas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio cache and runs its downloads in the background.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Handles AudioCacheLoader results of two kinds. Loads carrying MERGE_AND_DELETE, as
     * mergeAndDeleteCache requests, fold another file's map into the current cache. Plain loads,
     * as loadCache requests, count only while the file is still the current cache name.
     * loadingFileName holds the name of the plain load in flight, so CANCELLED and error events
     * for any other name are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() { super(); }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A LOADED event with a missing or empty file name does nothing at all, not even a
            // broadcast.
            if ("com.dratatec.funcbrazeilieromusicas.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dratatec.funcbrazeilieromusicas.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        AudioCacheMap diskCache = null;
                        // When the loaded file is the current cache, diskCache stays null and the
                        // whole merge below is skipped, so the current map is never merged into
                        // itself or deleted.
                        if (!fileName.equals(currentCacheName)) {
                            diskCache = AudioCacheService.getCache(fileName);
                        }
                        // A null here means no map is registered under fileName. The event is then
                        // dropped without marking the file as not found, so a later
                        // mergeAndDeleteCache asks for it again.
                        if (diskCache != null) {
                            // The adopted map gets this service's listeners, so its deletions and
                            // status changes produce this service's broadcasts.
                            diskCache.deleteListener = deleteListener;
                            diskCache.statusListener = cacheStatusListener;
                            // The loaded map absorbs the in-memory one, not the reverse, because
                            // the loaded map object is what becomes current next. The identity
                            // check keeps a map from being merged with itself.
                            if (diskCache != currentCache && currentCache != null) {
                                diskCache.mergeFrom(currentCache);
                            }
                            currentCache = diskCache;
                            // The merged map is registered under the current cache name, not under
                            // fileName, so getCache(currentCacheName) and later saves of that name
                            // use the merged result.
                            AudioCacheService.registerCache(currentCacheName, currentCache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // folder, where the merged cache file is expected to be.
                            File diskCacheFile = getFileStreamPath(fileName);
                            String diskCachePath = diskCacheFile.getAbsolutePath();
                            if (diskCacheFile.exists()) {
                                // The delete runs in the background and its result is ignored, so
                                // no broadcast reports whether the merged file was removed.
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean deleted) {
                                    }
                                }).execute(diskCachePath);
                            }
                            // The file is marked as not found whether or not the delete succeeds,
                            // so mergeAndDeleteCache will not request this file again.
                            AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                            if (fileName.length() > 0 && audioCaches != null) {
                                // Removes the registry entry for the merged file. Its items now
                                // live only in the map registered under currentCacheName.
                                audioCaches.remove(fileName);
                            }
                            // Stamping a change makes hasUnsavedChanges true, so the next
                            // saveIfChanged writes the merged cache.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load that finishes after the user has switched to another cache
                        // name does nothing here.
                        if (fileName.equals(currentCacheName)) {
                            // selectCache with merge true makes the map registered for fileName
                            // current and folds the previous in-memory map into it. If no map is
                            // registered, selectCache creates one and calls loadCache(fileName).
                            // That call is skipped because loadingFileName still equals fileName
                            // until the line below clears it, so a second load is not started.
                            selectCache(fileName, true);
                            // A queued request for the same file is already satisfied by this
                            // load, so it is dropped.
                            if (fileName.equals(pendingCacheName)) {
                                pendingCacheName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Clearing the name lets a later loadCache of this same file start a
                            // new load.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.dratatec.funcbrazeilieromusicas.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel for the load in flight is reported. Cancels of merge loads never
                // match, because mergeAndDeleteCache does not set loadingFileName.
                String fileName = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.dratatec.funcbrazeilieromusicas.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // fileName may be null here. markNotFound ignores a null or empty name.
                String fileName = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dratatec.funcbrazeilieromusicas.extra.MERGE_AND_DELETE", false);
                // A missing merge source is remembered so it is not asked for again. A missing
                // plain-load file is reported as a generic error instead.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.dratatec.funcbrazeilieromusicas.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors on merge loads are silent and do not mark the file as not found, so a
                // later mergeAndDeleteCache retries that file.
                String fileName = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dratatec.funcbrazeilieromusicas.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
    /**
     * Handles the result of the save started by saveCache. Each outcome for the save in flight
     * clears savingFileName and then starts the load named in pendingCacheName, if any. Only SAVED
     * advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dratatec.funcbrazeilieromusicas.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.FILENAME");
                // Results for any name other than savingFileName are ignored. This includes a save
                // that was replaced when saveCache started a save for another name.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // hasUnsavedChanges compares lastChangeTime with this value, the time the save
                    // started. For example, a save started at 1000 ms and a change at 1100 ms,
                    // while it ran, give 1100 > 1000, so that change is still to be saved.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(fileName);
                    // saveCache refuses a name equal to savingFileName, so clearing it lets the
                    // same file be saved again.
                    savingFileName = "";
                    // A queued load starts only once the save has ended, whether it succeeded, was
                    // cancelled or failed.
                    if (pendingCacheName != null && pendingCacheName.length() > 0) {
                        loadCache(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            } else if ("com.dratatec.funcbrazeilieromusicas.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so hasUnsavedChanges stays true
                // and the next saveIfChanged tries again.
                String fileName = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingCacheName != null && pendingCacheName.length() > 0) {
                        loadCache(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            } else if ("com.dratatec.funcbrazeilieromusicas.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // The same applies to a failed save: changes stay unsaved and a generic error is
                // broadcast without a message.
                String fileName = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingCacheName != null && pendingCacheName.length() > 0) {
                        loadCache(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            }
        }
    }
    /**
     * Receives the FileDownloader broadcasts and updates the cache and the
     * download notification accordingly.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // downloadFile stamps each request with the currentCacheName at the time of the
            // request. If the user has switched caches since then, this name no longer matches and
            // the event takes the other-cache path below.
            String intentCacheName = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.AUDIO_CACHE_FILENAME");
            // A missing extra counts as not from the current cache. The event can still update
            // currentCache when that map tracks the same URI.
            boolean isFromCurrentCache = intentCacheName != null && intentCacheName.equals(currentCacheName);
            // This is a plain if, not part of the else-if chain below. After it runs, control
            // reaches the DOWNLOADED test, which cannot match the same action.
            if ("com.dratatec.funcbrazeilieromusicas.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.FROM_URI");
                // For events from another cache, the current map is updated only if it also tracks
                // the URI.
                if (fromUri != null && fromUri.length() > 0 && (isFromCurrentCache || currentCache.contains(fromUri))) {
                    String path = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // The URI joins the pending set even when the download was started elsewhere.
                    // downloadFile then returns early for it, and its end event takes the pending
                    // path.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }
            // A completed download can update the current map and also be forwarded to
            // AudioCacheUpdater when it was requested for another cache name.
            if ("com.dratatec.funcbrazeilieromusicas.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isFromCurrentCache || currentCache.contains(fromUri)) {
                        String path = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.TO_PATH");
                        // The flag is set before the status becomes DOWNLOADED.
                        currentCache.setFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // The caller's PendingIntent is fired only after the item is marked
                        // downloaded. A PendingIntent that has already been cancelled is ignored.
                        if (intent.getBooleanExtra("com.dratatec.funcbrazeilieromusicas.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dratatec.funcbrazeilieromusicas.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This must be read before the URI is removed from pendingDownloads below.
                        // Once removed, isPendingDownload would return false.
                        boolean isPending = isFromCurrentCache || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // The set is reset to null when empty. isPendingDownload and
                            // addPendingDownload both accept a null set.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        // Only downloads the current cache asked for, or pending ones, lower the
                        // count. For example, with two downloads started the count is 2. The first
                        // DOWNLOADED gives 1 and nothing more happens; the second gives 0, which
                        // saves any changes and removes the notification.
                        if (isPending) {
                            activeDownloadCount--;
                            // Clamping at zero keeps extra end events, such as one arriving twice,
                            // from driving the count below zero.
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs whether or not the current map was updated above, so a URI tracked
                    // by both caches is recorded in each.
                    if (!isFromCurrentCache) {
                        // The download belongs to another cache file, let AudioCacheUpdater record it there
                        String path = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.TO_PATH");
                        // All three values are needed for AudioCacheUpdater to record the item, so
                        // an event missing any of them is not forwarded.
                        if (intentCacheName != null && !intentCacheName.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent downloadedIntent = new Intent("com.dratatec.funcbrazeilieromusicas.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader event are copied, so values such as
                                // AUTOPLAY and AUTOPLAY_INTENT travel along. The three explicit
                                // extras below are then added on top.
                                downloadedIntent.putExtras(intent.getExtras());
                            }
                            downloadedIntent.putExtra("com.dratatec.funcbrazeilieromusicas.extra.AUDIO_CACHE_FILENAME", intentCacheName);
                            downloadedIntent.putExtra("com.dratatec.funcbrazeilieromusicas.extra.KEY", fromUri);
                            downloadedIntent.putExtra("com.dratatec.funcbrazeilieromusicas.extra.PATH", path);
                            // startForegroundService is used so the start request is allowed from
                            // the background on Android O and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
                        }
                    }
                }
            } else if ("com.dratatec.funcbrazeilieromusicas.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the notification. It does not change the cache status, the
                // pending set or the count.
                String fromUri = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isFromCurrentCache || currentCache.contains(fromUri))) {
                    long currentBytes = intent.getLongExtra("com.dratatec.funcbrazeilieromusicas.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.dratatec.funcbrazeilieromusicas.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.TO_PATH");
                    // The file name shown is the text after the last separator. For example,
                    // "/music/a.mp3" gives "a.mp3". "dir\b.mp3" has no '/', so '\' is used and
                    // gives "b.mp3". A path with no separator is shown whole, and a null path
                    // shows "".
                    String fileName = "";
                    if (path != null) {
                        int lastSlash = path.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = path.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            fileName = path.substring(lastSlash + 1);
                        } else {
                            fileName = path;
                        }
                    }
                    // The builder is shared, so this text and progress stay in it until
                    // downloadFile resets the text for the next download.
                    Notification notification = getDownloadNotificationBuilder().
                            setContentText(fileName).
                            setProgress((int) totalBytes, (int) currentBytes, false).
                            build();
                    // This uses the same id as the foreground notification, so the running
                    // notification is updated in place rather than a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.dratatec.funcbrazeilieromusicas.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.FROM_URI");
                // Same filter as DOWNLOADING: the event must belong to the current cache, or the
                // current map must track the URI.
                if (fromUri != null && fromUri.length() > 0 && (isFromCurrentCache || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    // The pending check runs before the URI is removed from the set two lines
                    // below, so the count is lowered once for this URI.
                    if (isFromCurrentCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Reaching zero here also saves pending changes and drops the foreground
                        // notification, just as a finished download does.
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dratatec.funcbrazeilieromusicas.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isFromCurrentCache || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    // The downloader's message is re-sent in the FILE extra of the AudioCache
                    // ERROR broadcast. Without one, broadcastError sends an empty FILE.
                    String error = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.dratatec.funcbrazeilieromusicas.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.dratatec.funcbrazeilieromusicas.extra.FILE", error);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                    // As with DOWNLOADED, the pending state is captured before the URI is removed.
                    boolean isPending = isFromCurrentCache || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (isPending) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Receives the AudioCacheUpdater broadcasts for downloads recorded in another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // AudioCacheUpdater has recorded the download in another cache file. currentCache is
            // not touched, but listeners still get a DOWNLOADED broadcast.
            if ("com.dratatec.funcbrazeilieromusicas.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.PATH");
                    if (intent.getBooleanExtra("com.dratatec.funcbrazeilieromusicas.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dratatec.funcbrazeilieromusicas.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only URIs in the pending set lower the count. Others just get the broadcast
                    // below.
                    boolean isPending = isPendingDownload(fromUri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // The broadcast goes out before the count check, so listeners hear about
                        // the download before the notification is removed.
                        broadcastDownloaded(fromUri, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Non-pending updates still notify listeners, for example downloads this
                        // instance did not count.
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.dratatec.funcbrazeilieromusicas.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update is not re-broadcast. It only settles the pending set and the
                // count.
                String fromUri = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dratatec.funcbrazeilieromusicas.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An update error is likewise not broadcast. It only settles the bookkeeping so
                // the foreground notification can end.
                String fromUri = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Raised by one for each download started in downloadFile and lowered by end events for
     * pending or current-cache URIs. It is clamped at zero, and reaching zero triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloadCount;
    /**
     * Given to every map this service makes current. It turns a map's delete result into a DELETED
     * broadcast or an error broadcast that carries the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(final String key, final String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the instance and replaced in onCreate only if it is null or EMPTY. It is set to
     * null in onDestroy, which is why the public accessors check for null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Stamped by cacheStatusListener and by completed loads and merges. It is compared with
     * lastSaveTime to decide whether a save is due.
     */
    private long lastChangeTime;
    /**
     * Set only when a save succeeds, to the time that save started. All three times start at zero,
     * so a new service has no unsaved changes.
     */
    private long lastSaveTime;
    /**
     * Taken just before AudioCacheSaver is started, so changes made while the save runs count as
     * unsaved.
     */
    private long savingStartTime;
    /**
     * Empty until setCurrentCache or a load selects a name. While it is empty, saves and reloads
     * that fall back to it do nothing.
     */
    private String currentCacheName = "";
    /**
     * Name of the plain load in flight, or empty. It is null until onCreate sets it.
     */
    private String loadingFileName;
    /**
     * Load to start after the current save ends. Both loadCache and the saver receiver clear it.
     */
    private String pendingCacheName = "";
    /**
     * Name of the save in flight, or empty. It is null until onCreate sets it.
     */
    private String savingFileName;
    /**
     * Installed on each map made current. Every status change stamps lastChangeTime, sends a
     * STATUS_CHANGE broadcast and is forwarded to statusListener when one is set.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheApi.StatusListener statusListener;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs whose downloads are pending. It is null whenever it would be empty, and entries are
     * added by downloadFile and by DOWNLOADING events.
     */
    private Set<String> pendingDownloads;
    /**
     * Set in onCreate. Every broadcast method and receiver registration goes through it, so those
     * steps depend on onCreate having run.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so the same registry is shared by every instance of the service and keeps its maps
     * after onDestroy. It is created on the first registerCache call as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> audioCaches;
    /**
     * Passed as the size argument to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    /**
     * The builder is created once and reused for the foreground notification and for every
     * progress update.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            // "audio_cache" is the id of the channel created in onCreate, which Android O and
            // later require before this notification can be shown.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(Notification.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }
        return notificationBuilder;
    }
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        // Every download uses the same id, so several running downloads share one notification
        // instead of stacking.
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * ArraySet keeps each URI once, so adding a URI twice still leaves a single entry to remove.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }
    /**
     * Returns false for a null URI or while no download is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }
    /**
     * Makes the cache registered under the given file name the current one,
     * creating and loading it if it is not registered yet.
     */
    private void selectCache(String fileName, boolean mergeWithPreviousCache) {
        // If a map is already registered under the name, it is reused and no load is started.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // An unknown name gets a fresh empty map, registered before the load is requested. The
        // previous map is dropped without merging, even when mergeWithPreviousCache is true.
        if (cache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheStatusListener;
            AudioCacheService.registerCache(fileName, currentCache);
            loadCache(fileName);
        } else {
            // A map reused from the registry may still hold another instance's listeners, so this
            // service's listeners are installed on it.
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            // Merging happens only when asked for, when an old map exists, and when the two are
            // different objects.
            if (mergeWithPreviousCache && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // Both branches set the name last, after currentCache already points at the map for that
        // name.
        currentCacheName = fileName;
    }



    private void saveCache(String fileName, AudioCacheMap cache) {
        // A save of the same name already in flight is not repeated. A save for another name may
        // start, and it replaces savingFileName, so the earlier save's result is then ignored.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts, so getCache(fileName)
            // returns the map being saved.
            AudioCacheService.registerCache(fileName, cache);
            saveIntent.putExtra("com.dratatec.funcbrazeilieromusicas.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Taken before the saver starts, so any change stamped after this moment stays newer
            // than the lastSaveTime a successful save records.
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }
    /**
     * Skips the save when nothing has changed since the last successful save. Otherwise it saves
     * the current map under currentCacheName.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentCacheName, currentCache);
        }
    }
    /**
     * Always saves the current map, under whatever name is given, including a name other than
     * currentCacheName.
     */
    private void persistCache(String fileName) {
        saveCache(fileName, currentCache);
    }

    public AudioCacheService() {
        super();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY is returned for every action, so a killed service is not restarted
        // until a new start request arrives.
        String action = intent.getAction();
        if (action.equals("com.dratatec.funcbrazeilieromusicas.AudioCache.action.START")) {
            // Don't do anything
        } else if (action.equals("com.dratatec.funcbrazeilieromusicas.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.FILENAME");
            // A missing name falls back to the current cache. If both are empty, saveCache ignores
            // the request.
            if ((fileName == null || fileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                fileName = currentCacheName;
            }
            // Without ONLY_IF_CHANGED the cache is saved even when nothing changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.dratatec.funcbrazeilieromusicas.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                persistCache(fileName);
            }
        } else if (action.equals("com.dratatec.funcbrazeilieromusicas.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                fileName = currentCacheName;
            }
            // An empty name, or the name of a load already in flight, starts nothing.
            loadCache(fileName);
        } else if (action.equals("com.dratatec.funcbrazeilieromusicas.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.dratatec.funcbrazeilieromusicas.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false, and a missing AUTOPLAY_INTENT passes null.
            String fromUri = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dratatec.funcbrazeilieromusicas.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dratatec.funcbrazeilieromusicas.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dratatec.funcbrazeilieromusicas.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.dratatec.funcbrazeilieromusicas.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.FROM_URI");
            deleteCache(fromUri);
        }
        return Service.START_NOT_STICKY;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }
    @Override
    public void onCreate() {
        // The broadcast manager must exist before any receiver is registered below, and the
        // channel must exist before a download notification is shown on Android O and later.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET); // hidden on the lock screen
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map set up before onCreate is kept. Only a null or EMPTY map is replaced with a new
        // one.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // The listener is installed on the map here, so its status changes reach broadcasts and
        // lastChangeTime.
        currentCache.statusListener = cacheStatusListener;
        // Each receiver is created and registered only once per instance, guarded by its field
        // being null.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dratatec.funcbrazeilieromusicas.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dratatec.funcbrazeilieromusicas.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dratatec.funcbrazeilieromusicas.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dratatec.funcbrazeilieromusicas.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dratatec.funcbrazeilieromusicas.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dratatec.funcbrazeilieromusicas.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dratatec.funcbrazeilieromusicas.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dratatec.funcbrazeilieromusicas.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // savingFileName starts empty once the saver receiver is live.
                savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dratatec.funcbrazeilieromusicas.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dratatec.funcbrazeilieromusicas.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dratatec.funcbrazeilieromusicas.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dratatec.funcbrazeilieromusicas.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // loadingFileName starts empty once the loader receiver is live.
                loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dratatec.funcbrazeilieromusicas.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dratatec.funcbrazeilieromusicas.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dratatec.funcbrazeilieromusicas.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    @Override
    public void onDestroy() {
        // Receivers are removed first, so no broadcast arrives while the service tears down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save runs after the saver receiver is gone, so its result is not received here
        // and lastSaveTime is not updated.
        saveIfChanged();
        if (currentCache != null) {
            // The map may stay reachable through audioCaches, so its listeners are detached and no
            // longer call into this service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Ask for onRebind when clients bind again
        return true;
    }

    /**
     * Starts a download with no overwrite and no autoplay.
     */
    public final boolean download(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }
    /**
     * Download data from the argument, "fromUri".
     *
     * @param fromUri       from where the file will be downloaded.
     * @param overwrite     true, overwrite occurs, false doesn't.
     * @param autoplay      true, autoplay occurs, false doesn't.
     * @param autoplayIntent sent once the download is done, if autoplay is set
     * @return true if the download is pending, was queued or the file is already in the cache, false otherwise.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending URI returns true at once, even before any other check, so a second request
        // does not start a second download.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        // A null current cache or an empty URI falls through to false.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // A download starts when overwrite is asked for, when the item is not complete, or
            // when its recorded file no longer exists on disk.
            if (overwrite || !currentCache.isComplete(fromUri) || !(new File(currentCache.getPath(fromUri))).exists()) {
                // With no network nothing is changed and the method returns false.
                if (NetworkUtils.isAvailable()) {
                    // Only a download that starts here gets an end event to lower the count.
                    showForegroundNotification(getDownloadNotificationBuilder().
                            setContentText("").
                            build());
                    // The item is marked QUEUED before its path is set and before the downloader
                    // is started.
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                    (new File(currentCache.getDirectory())).mkdirs(); // make sure our cache directory exists
                    // The path is built from the URI and stored in the map. The same path is sent
                    // to the downloader as TO_PATH.
                    currentCache.setPath(fromUri, currentCache.buildPath(fromUri));
                    Intent downloadIntent = new Intent(this, FileDownloader.class); // the actual download is accomplished by FileDownloader
                    downloadIntent.putExtra("com.dratatec.funcbrazeilieromusicas.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.dratatec.funcbrazeilieromusicas.extra.TO_PATH", currentCache.getPath(fromUri));
                    downloadIntent.putExtra("com.dratatec.funcbrazeilieromusicas.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.dratatec.funcbrazeilieromusicas.extra.AUTOPLAY", autoplay);
                    // The receiver later compares this name with currentCacheName to tell whether
                    // the finished download belongs to the current cache.
                    downloadIntent.putExtra("com.dratatec.funcbrazeilieromusicas.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                    downloadIntent.putExtra("com.dratatec.funcbrazeilieromusicas.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.dratatec.funcbrazeilieromusicas.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadIntent.putExtra("com.dratatec.funcbrazeilieromusicas.extra.OVERWRITE", false);
                    ArrayList<String> mimes = new ArrayList<>();
                    // text/html is listed as unacceptable for FileDownloader.
                    mimes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.dratatec.funcbrazeilieromusicas.extra.UNACCEPTABLE_MIME_TYPES", mimes);
                    startService(downloadIntent);
                    // The URI becomes pending only after the downloader has been started.
                    addPendingDownload(fromUri);
                    return true;
                }
            } else {
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY); // already downloaded, just mark it READY again
                broadcastAlreadyInCache(fromUri, currentCache.getPath(fromUri));
                return true;
            }
        }
        // Reached when there is no usable cache or URI, or when the network is unavailable.
        return false;
    }
    /**
     * Deletes the downloaded file of the given item and marks the item READY again.
     *
     * @param fromUri (in URI)
     * @return true if the item was downloaded and its deletion was handled, false otherwise
     */
    public final boolean deleteCache(String fromUri) {
        // Only complete items are handled. Anything else returns false without change.
        if (currentCache != null && fromUri != null && fromUri.length() > 0 &&
                currentCache.isComplete(fromUri)) {
            // An empty or null path skips all work, yet the method still returns true.
            final String path = currentCache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Deletion runs in the background. The flag and status are reset only in the
                    // callback, once the delete has succeeded.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            if (deleted) {
                                currentCache.setFlag(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    // The callback reads currentCache when it runs, not at the time of this call.
                    task.execute(path);
                } else {
                    // If the file is already gone, the item is reset at once and no DELETED
                    // broadcast is sent.
                    currentCache.setFlag(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            // true means the request was accepted, not that the file has already been deleted.
            return true;
        }
        return false;
    }
    /**
     * Asks FileDownloader to cancel the download of the given item, if it is queued or downloading.
     *
     * @param fromUri
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = currentCache.getStatus(fromUri);
            // Only queued or running downloads are cancelled. Any other status is ignored.
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.dratatec.funcbrazeilieromusicas.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dratatec.funcbrazeilieromusicas.extra.FROM_URI", fromUri);
                intent.putExtra("com.dratatec.funcbrazeilieromusicas.extra.TIMESTAMP", System.currentTimeMillis());
                // The current cache name is attached, as in downloadFile.
                intent.putExtra("com.dratatec.funcbrazeilieromusicas.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                this.startService(intent);
            }
        }
    }
    /**
     * Broadcasts that the item is already in the cache.
     *
     * @param fromUri
     * @param toPath
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dratatec.funcbrazeilieromusicas.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dratatec.funcbrazeilieromusicas.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.dratatec.funcbrazeilieromusicas.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Broadcasts that loading or saving a cache file was cancelled.
     *
     * @param fileName the cache file name
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dratatec.funcbrazeilieromusicas.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dratatec.funcbrazeilieromusicas.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts that the downloaded file of an item was deleted.
     *
     * @param fromUri the item key
     * @param path    the deleted file path
     */
    final void broadcastDeleted(String fromUri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dratatec.funcbrazeilieromusicas.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dratatec.funcbrazeilieromusicas.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.dratatec.funcbrazeilieromusicas.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Broadcasts an error without a message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dratatec.funcbrazeilieromusicas.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Listeners receive an empty FILE extra and no ERROR_MESSAGE extra.
        broadcast.putExtra("com.dratatec.funcbrazeilieromusicas.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Broadcasts an error with its ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dratatec.funcbrazeilieromusicas.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the message in ERROR_MESSAGE and the key in FILE. The downloader error path
        // instead puts its message in FILE.
        broadcast.putExtra("com.dratatec.funcbrazeilieromusicas.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.dratatec.funcbrazeilieromusicas.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Whether the cache changed since it was last saved.
     */
    private boolean hasUnsavedChanges() {
        // The comparison is strict. For example, a change at 1000 ms and a save that started at
        // 1000 ms give 1000 > 1000, which is false, so nothing is due.
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Broadcasts that a cache file was loaded.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dratatec.funcbrazeilieromusicas.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dratatec.funcbrazeilieromusicas.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Broadcasts that an item was downloaded to the given path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dratatec.funcbrazeilieromusicas.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dratatec.funcbrazeilieromusicas.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.dratatec.funcbrazeilieromusicas.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Broadcasts that an item started downloading.
     */
    private void broadcastDownloading(String fromUri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dratatec.funcbrazeilieromusicas.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dratatec.funcbrazeilieromusicas.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.dratatec.funcbrazeilieromusicas.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Broadcasts that a cache file was saved.
     *
     * @param fileName the cache file name
     */
    private void broadcastSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dratatec.funcbrazeilieromusicas.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dratatec.funcbrazeilieromusicas.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    private void broadcastStatusChange(String fromUri, CacheItem.CacheStatus newStatus) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dratatec.funcbrazeilieromusicas.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, which listeners can turn back into the enum with
        // valueOf.
        broadcast.putExtra("com.dratatec.funcbrazeilieromusicas.extra.STATUS", newStatus.name());
        broadcast.putExtra("com.dratatec.funcbrazeilieromusicas.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    final void loadCache(String fileName) {
        // An empty name, or the same name as the load in flight, is ignored. A load for a
        // different name replaces loadingFileName, so results for the older name are then ignored.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dratatec.funcbrazeilieromusicas.extra.FILENAME", fileName);
            // The name is recorded before the loader starts, so an immediate repeat request is
            // already blocked.
            loadingFileName = fileName;
            startService(intent);
            // A queued request for this file is dropped, because the load has now started.
            if (fileName.equals(pendingCacheName)) {
                pendingCacheName = "";
            }
        }
    }
    /**
     * Loads the given cache file to merge it into the current cache and delete it,
     * unless it was already not found or is the current cache.
     *
     * @param fileName (filename)
     */
    public final void mergeAndDeleteCache(String fileName) {
        if (fileName.length() > 0) {
            boolean isAlreadyNotFound = false;
            if (fileName.length() > 0) {
                // The same preferences file and "notfound_" key are written by markNotFound. Once
                // a file is marked there, this method skips it.
                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (prefs != null) {
                    isAlreadyNotFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            // The current cache is never merged into itself. Unlike loadCache, no loading name is
            // recorded here.
            if (!isAlreadyNotFound && !fileName.equals(currentCacheName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dratatec.funcbrazeilieromusicas.extra.FILENAME", fileName);
                // The loader receiver checks this extra to take the merge-and-delete path.
                intent.putExtra("com.dratatec.funcbrazeilieromusicas.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
    /**
     * Return the current cache directory
     *
     * @return String of the current cache.
     */
    public final String getCacheDirectory() {
        // Returns "" after onDestroy, when no map is current.
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }
    /**
     * @param fromUri
     * @return true if the file represented by fromUri was downloaded, false if not.
     */
    public final boolean isDownloaded(String fromUri) {
        if (currentCache != null) {
            // Returns false after onDestroy, when no map is current.
            return currentCache.isComplete(fromUri);
        }
        return false;
    }
    /**
     * Sets the flag of the item given by fromUri.
     *
     * @param fromUri
     * @param flag
     */
    public final void setItemFlag(String fromUri, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(fromUri, flag);
        }
    }
    /**
     * Sets the progress of the item given by fromUri.
     *
     * @param fromUri
     * @param progress
     */
    public final void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }
    /**
     * Sets the status of the item given by fromUri.
     *
     * @param fromUri
     * @param status
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }
    /**
     * Sets the progress and the status of the item given by fromUri.
     *
     * @param fromUri
     * @param progress
     * @param status
     */
    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setProgressStatus(fromUri, progress, status);
        }
    }
    /**
     * Sets the cache you want to be used, Given a certain fileName
     *
     * @param fileName the file name of the audio cache that will be used.
     *                 The file is assumed to be under the app's private "files" folder.
     */
    public final void setCurrentCache(String fileName) {
        // An empty name leaves the current cache as it is.
        if (fileName.length() > 0) {
            if (currentCache != null) {
                // Selecting the name already current does nothing: no save and no reload.
                if (fileName.equals(currentCacheName)) {
                    return;
                }
                if (currentCacheName == null || currentCacheName.length() <= 0) {
                    selectCache(fileName, true);// First cache selected: merge what is already in memory
                    return;
                }
                // Before switching, the old map is registered and saved under the old name, so its
                // items stay with that file.
                AudioCacheService.registerCache(currentCacheName, currentCache);
                persistCache(currentCacheName);
            }
            // The switch does not merge, so the old map's items stay with the old name only. With
            // no current map, as after onDestroy, the new name is selected directly.
            selectCache(fileName, false);
        }
    }
    /**
     * Returns the item stored under the given key, or an empty item.
     *
     * @param key
     * @return
     */
    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            // Without a current map, CacheItem.empty() is returned instead of null.
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }
    /**
     * isTracked returns whether a certain key is tracked by the current cache.
     *
     * @param key
     * @return
     */
    public final boolean isTracked(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }
    /**
     * Returns the path of the file stored for the given key.
     *
     * @param key
     * @return
     */
    public final String getCachePath(String key) {
        if (currentCache != null) {
            // Returns "" when no map is current.
            return currentCache.getPath(key);
        }
        return "";
    }
    public final String getCacheFileName(String key) {
        if (currentCache != null) {
            // Returns "" when no map is current.
            return currentCache.getFileName(key);
        }
        return "";
    }
    /**
     * Registers an audio cache under a file name, or removes it if the cache is null.
     *
     * @param fileName   fileName to be registered.
     * @param audioCache map containing the cache items
     */
    public static void registerCache(String fileName, AudioCacheMap audioCache) {
        // A null or empty name is ignored, so no map is ever registered under "".
        if (fileName != null && fileName.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (audioCaches != null) {
                // Passing a null map removes the registration for the name.
                if (audioCache != null) {
                    audioCaches.put(fileName, audioCache);
                } else {
                    audioCaches.remove(fileName);
                }
            }
        }
    }
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap audioCache = null;
        // Returns null for a null or empty name, before the registry exists, or when the name is
        // not registered.
        if (fileName != null && fileName.length() > 0) {
            if (audioCaches != null) {
                audioCache = audioCaches.get(fileName);
            }
        }
        return audioCache;
    }
    // Remembers that the cache file is gone so it is not merged again
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // Writes to the same preferences file and key prefix that mergeAndDeleteCache reads.
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    // apply writes to disk in the background, but the in-memory preferences change
                    // at once, so a mergeAndDeleteCache call right after already sees the mark.
                    prefsEditor.putBoolean("notfound_" + fileName, true);
                    prefsEditor.apply();
                }
            }
        }
    }
}
