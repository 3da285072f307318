/*
 * Drives each of the two playlist intent services through its jobs directly, with the same checks
 * for both. The parameter rows pair each service class with the names its static helpers carry
 * there, so call can pick a helper by position. Before each test the last playlist and
 * AudioService's playlist are cleared, a local receiver is registered for every broadcast under
 * the service's prefix, and a fresh service is created. handle clears the captured broadcasts,
 * runs one intent on the test thread, then idles the main looper so the broadcasts arrive before
 * run checks the stored status and the single broadcast.
 */
package com.dratatec.funcbrazeilieromusicas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Every job of both PlaylistManager services, run as an intent reaches them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key put into intents or read from broadcasts; unlike the action and
     * broadcast prefix it is the same for both services.
     */
    static final String X = "com.dratatec.funcbrazeilieromusicas.PlaylistManager.extra.";

    /**
     * The {0} pattern labels each run by its service class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> services() {
        // Each row holds a service class and seven space-separated method names in a fixed order:
        // 0 action prefix, 1 load-intent builder, 2 status reader, 3 and 4 last-playlist setter
        // and getter, 5 loading-or-expanding query, 6 saving-or-expanding query. call uses these
        // indexes, so both rows must keep the same order.
        return Arrays.asList(new Object[][] {
            {Audioplayer_1598379714_60505ac2bd_PlaylistManager.class, "getActionPrefix createLoadIntent"
                + " readStatus setLastPlaylist getLastPlaylist isLoadingOrExpanding isSavingOrExpanding"},
            {Audioplayer_1598378756_a099761dee_PlaylistManager.class, "getPrefix loadIntent"
                + " getStatus setCurrentPlaylist getCurrentPlaylist isLoading isSaving"}});
    }

    private final Class<? extends IntentService> type;
    private final List<String> names;
    private final String prefix;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts captured since the last handle; run requires exactly one.
     */
    private final List<Intent> sent = new ArrayList<>();
    /**
     * LocalBroadcastManager delivers through the main looper, so this runs only when handle idles
     * it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { sent.add(i); }
    };
    private IntentService service;

    public PlaylistManagerTest(Class<? extends IntentService> type, String names) throws Exception {
        this.type = type;
        this.names = Arrays.asList(names.split(" "));
        // The action and broadcast prefix comes from the service itself via name index 0, and is
        // joined directly to "action." and "broadcast.".
        prefix = (String) call(0);
    }

    /** Calls the service's static method named at index i of names (or the name itself). */
    private Object call(Object name, Object... args) throws Exception {
        // An Integer picks a name from the row so one test body serves both services; a String
        // names a method directly, as with isExpanding, which both services declare.
        String n = name instanceof Integer ? names.get((Integer) name) : (String) name;
        for (Method m : type.getDeclaredMethods()) {
            // The first declared method with that name is invoked with a null target, so it must
            // be static; overloads are not told apart.
            if (m.getName().equals(n)) return m.invoke(null, args);
        }
        // Reached when the service declares no method by that name.
        throw new NoSuchMethodException(n);
    }

    private void setLast(Playlist p) throws Exception { call(3, p); }

    private Playlist last() throws Exception { return (Playlist) call(4); }

    /**
     * The service is passed as the Context the status reader needs.
     */
    private PlaylistStatus status() throws Exception { return (PlaylistStatus) call(2, service); }

    private void handle(Intent intent) throws Exception {
        sent.clear();
        // onHandleIntent is invoked by reflection on the test thread, so the job has finished
        // before the looper is idled.
        type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
        // Delivers the broadcasts posted during the job; without this sent stays empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        // Both playlists are static and outlive a test, so they are cleared before each one.
        setLast(null);
        AudioService.onPlaylistLoaded(null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // All five broadcast kinds are received, so any extra broadcast from a job lands in sent
        // and fails the one-broadcast check.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) filter.addAction(prefix + "broadcast." + b);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only onCreate runs here; jobs reach onHandleIntent through handle, not through
        // onStartCommand.
        service = Robolectric.buildService(type).create().get();
    }

    @After
    public void tearDown() { LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver); }

    private Intent intent(String action, String file) {
        return new Intent(prefix + "action." + action).putExtra(X + "FILENAME", file);
    }

    /** Runs the intent, then checks the status kept and the one broadcast sent. */
    private Intent run(Intent intent, PlaylistStatus status, String broadcast) throws Exception {
        handle(intent);
        assertEquals(status, status());
        assertEquals(1, sent.size());
        // Example: for broadcast "ERROR" the action must be prefix + "broadcast.ERROR".
        assertEquals(prefix + "broadcast." + broadcast, sent.get(0).getAction());
        return sent.get(0);
    }

    private Intent expand() {
        // EXPAND takes its tracks from four parallel string-array resources, passed by resource
        // id, and names expanded.dat as its file.
        return intent("EXPAND", "expanded.dat").putExtra(X + "FILES_RES_ID", R.array.track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    /**
     * Fills every stored field and leaves the first track's description and the coverUrl null, so
     * the round trip also checks that nulls come back.
     */
    private static Playlist playlist() {
        Playlist p = new Playlist("p1", "Samba");
        p.folder = "http://localhost:8089/musicas/"; p.album = "Album"; p.artist = "Artista";
        p.sourceTitle = "Fonte"; p.disk = 1; p.track = 2; p.totalTracks = 3;
        p.tracks.add(new AudioItem("http://localhost:8089/musicas/a.mp3", "A", null, "mp3"));
        p.tracks.add(new AudioItem("http://localhost:8089/r.pls", "R", "Radio", "pls"));
        return p;
    }

    @Test
    public void saveThenLoadReadsThePlaylistBackWhole() throws Exception {
        Playlist saved = playlist();
        // SAVE writes whatever the last playlist is, so it must be set first.
        setLast(saved);
        Intent b = run(intent("SAVE", "p.dat"), PlaylistStatus.SAVED, "PLAYLIST_SAVED");
        assertEquals("p.dat", b.getStringExtra(X + "FILENAME"));
        // Clearing memory makes the following load prove that the data came from the file.
        setLast(null);
        // The load intent comes from the service's own builder (index 1) instead of intent(), so
        // that builder is checked too.
        b = run((Intent) call(1, app, "p.dat"), PlaylistStatus.FRESH, "PLAYLIST_LOADED");
        assertEquals("p1", b.getStringExtra(X + "PLAYLIST_ID"));
        Playlist p = last();
        // Loading hands the very same instance to AudioService.
        assertSame(p, AudioService.getPlaylist());
        assertEquals(Arrays.asList("p1", "Samba", saved.folder, "Album", "Artista", null, "Fonte", 1, 2, 3),
                Arrays.asList(p.id, p.name, p.folder, p.album, p.artist, p.coverUrl, p.sourceTitle,
                        p.disk, p.track, p.totalTracks));
        assertEquals(2, p.tracks.size());
        for (int i = 0; i < 2; i++) {
            AudioItem a = saved.tracks.get(i), r = p.tracks.get(i);
            assertEquals(Arrays.asList(a.file, a.title, a.description, a.type),
                    Arrays.asList(r.file, r.title, r.description, r.type));
        }
    }

    @Test
    public void loadAgesTheFileFromItsWriteTime() throws Exception {
        setLast(playlist());
        run(intent("SAVE", "p.dat"), PlaylistStatus.SAVED, "PLAYLIST_SAVED");
        setLast(null);
        // Sleeping 20 ms makes the file older than the 10 ms maximum age passed next, so the load
        // reports STALE and leaves both playlists null.
        Thread.sleep(20);
        Intent b = run(intent("LOAD", "p.dat").putExtra(X + "MAX_AGE_MILLISECS", 10L),
                PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", b.getStringExtra(X + "STATUS"));
        assertNull(last());
        assertNull(AudioService.getPlaylist());
        run(intent("LOAD", "p.dat"), PlaylistStatus.FRESH, "PLAYLIST_LOADED"); // one day by default
    }

    @Test
    public void loadErrors() throws Exception {
        // A missing file is a plain not-loaded outcome, while an empty file name sends the ERROR
        // broadcast.
        Intent b = run(intent("LOAD", "missing.dat"), PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", b.getStringExtra(X + "STATUS"));
        b = run(intent("LOAD", ""), PlaylistStatus.ERROR_LOADING, "ERROR");
        assertEquals("ERROR_LOADING", b.getStringExtra(X + "STATUS"));
        try (OutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            // The reader rejects these bytes; this failure sets ERROR_LOADING but sends
            // PLAYLIST_NOT_LOADED, unlike the empty-name case.
            out.write(new byte[] {0, 0, 0, 9, 1});
        }
        run(intent("LOAD", "bad.dat"), PlaylistStatus.ERROR_LOADING, "PLAYLIST_NOT_LOADED");
        assertNull(AudioService.getPlaylist());
    }

    @Test
    public void expandBuildsOneTrackPerEntryAndTellsAudioService() throws Exception {
        setLast(playlist());
        // Expanding keeps the playlist's id and name but replaces its two tracks with the four
        // resource entries.
        Intent b = run(expand(), PlaylistStatus.EXPANDED, "PLAYLIST_EXPANDED");
        assertEquals("p1", b.getStringExtra(X + "PLAYLIST_ID"));
        Playlist p = last();
        assertSame(p, AudioService.getPlaylist());
        assertEquals("Samba", p.name);
        assertEquals(4, p.tracks.size());
        AudioItem t = p.tracks.get(2);
        // Only the suffix is checked, so the folder joined in front of it does not matter.
        assertTrue(t.file, t.file.endsWith("radio_samba.m3u"));
        assertEquals(Arrays.asList("Rádio Samba", "Rádio ao vivo (m3u)", "m3u"),
                Arrays.asList(t.title, t.description, t.type));
    }

    @Test
    public void saveAfterExpanding() throws Exception {
        setLast(playlist());
        // With SAVE_AFTER_EXPANDING one intent sends two broadcasts, expanded and then saved, so
        // handle is used instead of run.
        handle(expand().putExtra(X + "SAVE_AFTER_EXPANDING", true));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
        // Reloading expanded.dat shows that the save wrote all four expanded tracks.
        run((Intent) call(1, app, "expanded.dat"), PlaylistStatus.FRESH, "PLAYLIST_LOADED");
        assertEquals(4, last().tracks.size());
        // an empty file name turns saving off; a missing one fails to save
        run(expand().putExtra(X + "SAVE_AFTER_EXPANDING", true).putExtra(X + "FILENAME", ""),
                PlaylistStatus.EXPANDED, "PLAYLIST_EXPANDED");
        // An explicit null file name overrides the expanded.dat that expand() puts in.
        handle(expand().putExtra(X + "SAVE_AFTER_EXPANDING", true).putExtra(X + "FILENAME", (String) null));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void expandAndSaveErrors() throws Exception {
        // With no last playlist set, expanding fails and the error broadcast carries no playlist
        // id.
        Intent b = run(expand(), PlaylistStatus.ERROR_EXPANDING, "ERROR");
        assertEquals("ERROR_EXPANDING", b.getStringExtra(X + "STATUS"));
        assertFalse(b.hasExtra(X + "PLAYLIST_ID"));
        // Saving with no playlist fails as well.
        run(intent("SAVE", "p.dat"), PlaylistStatus.ERROR_SAVING, "ERROR");
        setLast(playlist());
        b = run(intent("SAVE", ""), PlaylistStatus.ERROR_SAVING, "ERROR");
        assertEquals("ERROR_SAVING", b.getStringExtra(X + "STATUS"));
        // None of the failed saves left a file behind.
        assertEquals(0, app.fileList().length);
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        setLast(playlist());
        // This first run saves expanded.dat for the load below and leaves p as the last playlist.
        handle(expand().putExtra(X + "SAVE_AFTER_EXPANDING", true));
        Playlist p = last();
        // The cancel goes through onStartCommand, unlike the jobs; this one cancel stops both the
        // next expand and the load after it.
        service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        handle(expand());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(X + "STATUS"));
        // A cancelled expand leaves the earlier playlist in place.
        assertSame(p, last());
        setLast(null);
        // A cancelled load reports through the ERROR broadcast and sets no playlist.
        run(intent("LOAD", "expanded.dat"), PlaylistStatus.CANCELLED_LOADING, "ERROR");
        assertNull(last());
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() throws Exception {
        // The status is kept as the enum name under key STATUS, in preferences named by the prefix
        // without its last character.
        SharedPreferences prefs = app.getSharedPreferences(
                prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
        // Each status is written straight into the preferences, then read back through the status
        // reader and the three busy queries.
        for (PlaylistStatus s : PlaylistStatus.values()) {
            prefs.edit().putString("STATUS", s.name()).commit();
            assertEquals(s, status());
            assertEquals(s == PlaylistStatus.EXPANDING, call("isExpanding", service));
            // Index 5 is true for EXPANDING or LOADING, index 6 for EXPANDING or SAVING, and
            // isExpanding only for EXPANDING.
            assertEquals(s == PlaylistStatus.EXPANDING || s == PlaylistStatus.LOADING, call(5, service));
            assertEquals(s == PlaylistStatus.EXPANDING || s == PlaylistStatus.SAVING, call(6, service));
        }
    }
}
