/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server. Each test creates a
 * fresh service, collects its local broadcasts in got, and drives its recorded start intents by
 * hand: next() pulls intents from the start queue and run() executes a queued IntentService
 * synchronously. The request path picks the server's behaviour: "missing" answers 404 and ".html"
 * answers text/html. "slow" sends 20000 bytes and then waits on release before the rest, and
 * anything else sends 1000 bytes as audio/mpeg. Assertions read cache items, files at getCachePath
 * and the last broadcast of each action.
 */
package com.dratatec.funcbrazeilieromusicas;

import static com.dratatec.funcbrazeilieromusicas.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * X is the package prefix, E prefixes intent extras and B prefixes the service's broadcast
     * actions, so B + "DOWNLOADED" is a full action name.
     */
    static final String X = "com.dratatec.funcbrazeilieromusicas.", E = X + "extra.", B = X + "AudioCache.broadcast.";
    /**
     * Every broadcast received, in arrival order; last() searches it from the end.
     */
    final List<Intent> got = new ArrayList<>();
    /**
     * Keeps a slow response stalled mid-body until cancelStopsARunningDownload or tearDown counts
     * it down; the server side waits 10 seconds at most.
     */
    final CountDownLatch release = new CountDownLatch(1);
    final BroadcastReceiver rec = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            got.add(i);
        }
    };
    HttpServer server;
    String base;
    Application app;
    ServiceController<AudioCacheService> ctl;
    AudioCacheService api;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            ex.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A slow body is 100000 bytes, sent as 20000 plus 80000 to match the declared length,
            // while every other body is 1000 bytes.
            byte[] body = new byte[p.contains("slow") ? 100000 : 1000];
            ex.sendResponseHeaders(p.contains("missing") ? 404 : 200, body.length);
            try (OutputStream o = ex.getResponseBody()) {
                if (p.contains("slow")) {
                    o.write(body, 0, 20000);
                    o.flush();
                    // Stalls this server thread after the first 20000 bytes, so the client sees a
                    // download stuck in progress until release is counted down.
                    release.await(10, TimeUnit.SECONDS);
                }
                o.write(body, 0, p.contains("slow") ? 80000 : body.length);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        IntentFilter f = new IntentFilter();
        // Registers every action the tests check. CATEGORY_DEFAULT is added so that broadcasts
        // carrying that category still match the filter.
        for (String a : new String[]{"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            f.addAction(B + a);
        }
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(rec, f);
        ctl = Robolectric.buildService(AudioCacheService.class).create();
        // api is reached through the binder, as a bound client would reach it.
        api = (AudioCacheService) ((ServiceBinder<?>) ctl.get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        // Counted down first so that a stalled slow handler can finish before the service is
        // destroyed and the server stops.
        release.countDown();
        ctl.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(rec);
        server.stop(0);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 rounds of 10 ms, about 5 seconds, idling the main looper each round so
     * posted callbacks and broadcasts arrive; it fails if the condition is still false.
     */
    void await(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(c.getAsBoolean());
    }

    /**
     * Start intents already drained from Robolectric's queue but not yet claimed by next().
     */
    final List<Intent> started = new ArrayList<>();

    /** The first service started of the given class not yet taken. */
    Intent next(Class<?> c) {
        // Drains the whole queue on each call, so intents for other classes stay in started, in
        // order, for later calls of next().
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i);
        for (Intent i : started) {
            if (i.getComponent().getClassName().equals(c.getName())) {
                started.remove(i);
                return i;
            }
        }
        return null;
    }

    /**
     * Runs the intent through onHandleIntent on the calling thread instead of IntentService's
     * worker. Each cast reaches the method of its concrete class, and any class not listed fails
     * the final cast to AudioCacheUpdater.
     */
    void run(Class<? extends IntentService> c, Intent i) {
        assertNotNull(i);
        ServiceController<? extends IntentService> sc = Robolectric.buildService(c, i).create();
        IntentService s = sc.get();
        if (s instanceof FileDownloader) ((FileDownloader) s).onHandleIntent(i);
        else if (s instanceof AudioCacheSaver) ((AudioCacheSaver) s).onHandleIntent(i);
        else if (s instanceof AudioCacheLoader) ((AudioCacheLoader) s).onHandleIntent(i);
        else ((AudioCacheUpdater) s).onHandleIntent(i);
        sc.destroy();
        // Idling here lets the broadcasts and status changes posted during the run reach got
        // before the caller asserts.
        idle();
    }

    Intent last(String action) {
        for (int i = got.size() - 1; i >= 0; i--) {
            if (got.get(i).getAction().equals(B + action)) return got.get(i);
        }
        return null;
    }

    /** Downloads through the service and its FileDownloader; returns the file. */
    File download(String u) {
        // Asserts the download was accepted and runs the one FileDownloader it queued. The
        // returned file need not exist when the download failed, which
        // serverErrorAndHtmlEndInError relies on.
        assertTrue(api.download(u));
        run(FileDownloader.class, next(FileDownloader.class));
        return new File(api.getCachePath(u));
    }

    @Test
    public void downloadsTracksAndEndsForegroundAfterTheLast() throws Exception {
        api.setCurrentCache("dl");
        String a = base + "a.mp3", b = base + "b.mp3";
        // The app's broadcast record then shows that the service fired this "autoplay" intent once
        // the first download finished.
        PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(api.downloadFile(a, false, true, pi));
        assertEquals(QUEUED, api.getCacheItem(a).status);
        // Taken before b is queued, so it is a's download intent.
        Intent ia = next(FileDownloader.class);
        assertEquals("audio/*", ia.getStringExtra(E + "ACCEPT_HEADER"));
        assertTrue(api.download(b));
        run(FileDownloader.class, ia);
        assertEquals(DOWNLOADED, api.getCacheItem(a).status);
        assertTrue(api.isDownloaded(a));
        File fa = new File(api.getCachePath(a));
        assertEquals(1000, fa.length());
        assertEquals(new File(api.getCacheDirectory(), api.getCacheFileName(a)), fa);
        assertEquals(a, last("DOWNLOADED").getStringExtra(E + "FROM_URI"));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // With b still queued after a finished, foreground stays on and no save is queued yet.
        assertFalse(shadowOf(ctl.get()).isForegroundStopped());
        assertNull(next(AudioCacheSaver.class));
        run(FileDownloader.class, next(FileDownloader.class));
        assertTrue(api.isDownloaded(b));
        // Only after the last queued download ends does foreground stop and a save of the current
        // cache "dl" get queued.
        assertTrue(shadowOf(ctl.get()).isForegroundStopped());
        assertEquals("dl", next(AudioCacheSaver.class).getStringExtra(E + "FILENAME"));
        List<String> changes = new ArrayList<>();
        for (Intent i : got) {
            if (i.getAction().endsWith("STATUS_CHANGE") && a.equals(i.getStringExtra(E + "FILE"))) changes.add(i.getStringExtra(E + "STATUS"));
        }
        // The status changes for a alone, in order: enqueued, transfer started, transfer done.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", changes.toString());
        // already in the cache: no new download
        assertTrue(api.download(a));
        idle();
        // A file already present resolves to READY without a new FileDownloader start, and the
        // broadcast's TO_PATH is the existing file.
        assertEquals(READY, api.getCacheItem(a).status);
        assertEquals(fa.getPath(), last("ALREADY_IN_CACHE").getStringExtra(E + "TO_PATH"));
        assertNull(next(FileDownloader.class));
        assertTrue(api.isDownloaded(a));
        assertTrue(shadowOf(ctl.get()).isForegroundStopped()); // no download, no notification left
    }

    /** The device with no network up. */
    @Implements(NetworkUtils.class)
    public static class Offline {
        @Implementation
        protected static boolean isAvailable() {
            return false;
        }
    }

    @Test
    @Config(shadows = Offline.class)
    public void offlineNoDownloadStartsButADownloadedFileCanStillBeDeleted() throws Exception {
        String u = base + "off.mp3";
        api.setCurrentCache("off");
        assertFalse(api.download(u));
        assertNull(shadowOf(ctl.get()).getLastForegroundNotification());
        // No download can run offline, so a downloaded item is built by hand by setting its path,
        // flag and DOWNLOADED status directly.
        File f = new File(app.getFilesDir(), "off.mp3");
        assertTrue(f.createNewFile());
        AudioCacheService.getCache("off").setPath(u, f.getPath());
        api.setItemFlag(u, true);
        api.setItemStatus(u, DOWNLOADED);
        assertTrue(api.deleteCache(u));
        // Deletion finishes asynchronously, so the test polls for the DELETED broadcast before
        // checking the file.
        await(() -> last("DELETED") != null);
        assertFalse(f.exists());
    }

    @Test
    public void serverErrorAndHtmlEndInError() {
        api.setCurrentCache("err");
        for (String p : new String[]{"missing.mp3", "page.html"}) {
            // Both downloads fail, the first by its 404 status and the second by its text/html
            // content type. The ERROR broadcast's FILE extra names the reason, and no file is left
            // behind.
            File f = download(base + p);
            assertEquals(ERROR, api.getCacheItem(base + p).status);
            assertTrue(last("ERROR").getStringExtra(E + "FILE").contains(p.endsWith("html") ? "text/html" : "404"));
            assertFalse(f.exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String u = base + "slow.mp3";
        api.download(u);
        Intent di = next(FileDownloader.class);
        // Built by hand and run on its own thread, so the test can cancel while the server holds
        // the body at 20000 bytes.
        ServiceController<FileDownloader> sc = Robolectric.buildService(FileDownloader.class, di).create();
        FileDownloader fd = sc.get();
        Thread t = new Thread(() -> fd.onHandleIntent(di));
        t.start();
        // DOWNLOADING means the transfer has started and is now stalled by the server.
        await(() -> api.getCacheItem(u).status == DOWNLOADING);
        api.cancelDownload(u);
        // The cancel queued by cancelDownload is handed to the running instance's onStartCommand,
        // as Android would deliver it to a live IntentService.
        fd.onStartCommand(next(FileDownloader.class), 0, 2);
        // Unblocks the server so the transfer thread can finish, and join waits for it for up to
        // 10 seconds.
        release.countDown();
        t.join(10000);
        sc.destroy();
        idle();
        assertEquals(CANCELLED, api.getCacheItem(u).status);
        assertFalse(new File(api.getCachePath(u)).exists());
        // Neither the final file nor its ".part" companion may remain.
        assertFalse(new File(api.getCachePath(u) + ".part").exists());
        assertTrue(shadowOf(ctl.get()).isForegroundStopped());
    }

    @Test
    public void deletesADownloadOrReportsWhyNot() throws Exception {
        String u = base + "del.mp3", v = base + "dir.mp3";
        File f = download(u), d = download(v);
        // Deletes through an explicit DELETE action sent to onStartCommand instead of through
        // api.deleteCache.
        ctl.get().onStartCommand(new Intent(X + "AudioCache.action.DELETE").putExtra(E + "FROM_URI", u), 0, 1);
        await(() -> last("DELETED") != null);
        assertFalse(f.exists());
        assertEquals(READY, api.getCacheItem(u).status);
        assertFalse(api.isDownloaded(u));
        // Replacing the file with a non-empty directory makes deletion fail. That must give an
        // ERROR with the unable_to_delete_file text and leave the item counted as downloaded.
        assertTrue(d.delete() && d.mkdir() && new File(d, "x").createNewFile());
        assertTrue(api.deleteCache(v));
        await(() -> last("ERROR") != null);
        assertEquals(app.getString(R.string.unable_to_delete_file, d.getPath()), last("ERROR").getStringExtra(E + "ERROR_MESSAGE"));
        assertTrue(api.isDownloaded(v));
    }

    Intent action(String a) {
        return new Intent(X + "AudioCache.action." + a);
    }

    @Test
    public void savesLoadsAndSwitchesCaches() throws Exception {
        api.setCurrentCache("s1");
        // Setting a cache queues its load, and with no saved file yet the loader broadcasts ERROR.
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        assertNotNull(last("ERROR")); // no such file yet
        String u = base + "s.mp3";
        api.setItemProgressStatus(u, 42, DOWNLOADED);
        api.setItemFlag(u, true);
        ctl.get().onStartCommand(action("SAVE_CACHE"), 0, 1);
        run(AudioCacheSaver.class, next(AudioCacheSaver.class));
        assertEquals("s1", last("SAVED").getStringExtra(E + "FILENAME"));
        // With ONLY_IF_CHANGED, a save right after the previous one queues no saver.
        Intent onlyIfChanged = action("SAVE_CACHE").putExtra(E + "ONLY_IF_CHANGED", true);
        ctl.get().onStartCommand(onlyIfChanged, 0, 2);
        assertNull(next(AudioCacheSaver.class));
        // The short sleeps make each change strictly later than the save before it.
        Thread.sleep(5);
        api.setItemStatus(base + "t.mp3", READY);
        ctl.get().onStartCommand(onlyIfChanged, 0, 3);
        Intent si = next(AudioCacheSaver.class);
        // This save runs without idling, so its SAVED broadcast is still pending when late.mp3
        // changes, and the following ONLY_IF_CHANGED must still queue a save.
        Robolectric.buildService(AudioCacheSaver.class, si).create().get().onHandleIntent(si);
        Thread.sleep(5);
        api.setItemStatus(base + "late.mp3", READY); // changed after the file was written
        idle(); // SAVED arrives
        ctl.get().onStartCommand(onlyIfChanged, 0, 4);
        run(AudioCacheSaver.class, next(AudioCacheSaver.class));
        // switching saves the old cache first, then loads the new one
        api.setCurrentCache("s2");
        assertEquals("s1", next(AudioCacheSaver.class).getStringExtra(E + "FILENAME"));
        assertEquals("s2", next(AudioCacheLoader.class).getStringExtra(E + "FILENAME"));
        // a new start of the app reads s1 back from its file
        ctl.destroy();
        AudioCacheService.registerCache("s1", null);
        ctl = Robolectric.buildService(AudioCacheService.class).create();
        api = ctl.get();
        ctl.get().onStartCommand(action("LOAD_CACHE").putExtra(E + "FILENAME", "s1"), 0, 1);
        api.setCurrentCache("s1");
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        assertEquals("s1", last("LOADED").getStringExtra(E + "FILENAME"));
        CacheItem item = api.getCacheItem(u);
        // Progress 42 coming back after a new service shows that the saved file keeps progress as
        // well as status.
        assertEquals(42, item.progress);
        assertTrue(api.isDownloaded(u));
    }

    @Test
    public void mergesAnOldCacheFileOnceAndDeletesIt() throws Exception {
        String a = base + "a.mp3", b = base + "b.mp3";
        // Written straight to the file "old" through AudioCacheSaver, with both tracks DOWNLOADED.
        AudioCacheMap old = new AudioCacheMap(9, null);
        old.setStatus(a, DOWNLOADED);
        old.setStatus(b, DOWNLOADED);
        AudioCacheSaver.writeCache(app, "old", old);
        api.setCurrentCache("cur");
        api.setItemStatus(b, QUEUED);
        next(AudioCacheLoader.class); // the load of "cur"
        api.mergeAndDeleteCache("old");
        Intent li = next(AudioCacheLoader.class);
        assertTrue(li.getBooleanExtra(E + "MERGE_AND_DELETE", false));
        run(AudioCacheLoader.class, li);
        assertEquals(DOWNLOADED, api.getCacheItem(a).status);
        // The merge adds a from "old" as DOWNLOADED but keeps the current QUEUED entry for b.
        assertEquals(QUEUED, api.getCacheItem(b).status);
        assertNotNull(last("LOADED"));
        await(() -> !app.getFileStreamPath("old").exists());
        // Once "old" is merged and deleted, merging it again queues no loader.
        api.mergeAndDeleteCache("old");
        assertNull(next(AudioCacheLoader.class));
    }

    @Test
    public void recordsADownloadMadeForAnotherCacheFile() throws Exception {
        String u = base + "o.mp3";
        api.setCurrentCache("o");
        api.download(u);
        String path = api.getCachePath(u);
        Intent di = next(FileDownloader.class);
        // Switching caches before the transfer runs leaves the download belonging to "o" while "n"
        // is current.
        api.setCurrentCache("n");
        run(FileDownloader.class, di);
        // Instead of broadcasting DOWNLOADED, the finished download queues an AudioCacheUpdater.
        // Once it runs, the broadcast arrives and the file of "o" records the completed path.
        Intent ui = next(AudioCacheUpdater.class);
        assertNull(last("DOWNLOADED"));
        run(AudioCacheUpdater.class, ui);
        assertEquals(u, last("DOWNLOADED").getStringExtra(E + "FROM_URI"));
        AudioCacheMap o = AudioCacheLoader.readCache(app, "o");
        assertTrue(o.isComplete(u));
        assertEquals(path, o.getPath(u));
        assertTrue(shadowOf(ctl.get()).isForegroundStopped());
    }

    @Test
    public void evictsTheEldestItemsAndTheirFiles() throws Exception {
        String u = base + "e.mp3", v = base + "v.mp3";
        File f = download(u);
        api.download(v);
        File d = new File(api.getCachePath(v));
        // v's path becomes a non-empty directory, so evicting it fails with an ERROR.
        assertTrue(d.mkdirs() && new File(d, "x").createNewFile());
        // Adding defaultCacheSize new items evicts the two oldest, u and v. u's file is deleted,
        // v's deletion fails, and neither stays tracked, while the first new key is.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) api.setItemStatus("k" + i, READY);
        idle();
        assertFalse(f.exists());
        assertEquals(u, last("DELETED").getStringExtra(E + "FROM_URI"));
        assertEquals(app.getString(R.string.unable_to_delete_file, d.getPath()), last("ERROR").getStringExtra(E + "ERROR_MESSAGE"));
        assertFalse(api.isTracked(u) || api.isTracked(v));
        assertTrue(api.isTracked("k0"));
    }
}
