/*
 * Drives the activity Audioplayer_1598379714_60505ac2bd with its services and playlist manager as
 * a user would. setUp clears the remembered playlist and the registration of the main audio cache,
 * serves bodies from served on the media_host port, and binds AudioCacheService through AppHost.
 * start() builds the activity and then runs every service it started. Rows and their buttons are
 * reached through the RecyclerView. Later starts stay in Robolectric's record until a test pulls
 * or runs them.
 */
package com.dratatec.funcbrazeilieromusicas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The app as a user drives it: its start, playing, remote playlists, track info and the audio
 * cache's buttons. The tracks come from a server this test starts where media_host points.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AudioplayerTest {
    /**
     * Maps a file name to its body. A request is answered by the text after the last '/' of its
     * path, so any directory prefix is ignored.
     */
    private final Map<String, String> served = new HashMap<>();
    private HttpServer server;
    private String host;
    private AudioCacheService cache;
    private Audioplayer_1598379714_60505ac2bd activity;

    @Before
    public void setUp() throws Exception {
        Audioplayer_1598379714_60505ac2bd_PlaylistManager.setLastPlaylist(null);
        AudioCacheService.registerCache(Audioplayer_1598379714_60505ac2bd.AUDIO_CACHE_FILE, null);
        host = AppHost.app().getString(R.string.media_host);
        // Listens on the port written in media_host, so the URLs the app builds from it reach this
        // server; that string must therefore carry an explicit port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", new java.net.URL(host).getPort()), 0);
        server.createContext("/", exchange -> {
            final String body = served.get(exchange.getRequestURI().getPath().replaceFirst(".*/", ""));
            final byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of -1 sends the 404 with no body; otherwise the length is the body's UTF-8
            // byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        cache = AppHost.bindAudioCacheService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void start() throws Exception {
        activity = Robolectric.buildActivity(Audioplayer_1598379714_60505ac2bd.class).setup().get();
        // Runs whatever the activity started during setup, so that work is finished before the
        // test acts.
        AppHost.runStartedServices();
    }

    private RecyclerView.ViewHolder row(int index) {
        // Only rows that have been laid out have a holder; other positions give null.
        return ((RecyclerView) activity.findViewById(R.id.track_list)).findViewHolderForAdapterPosition(index);
    }

    private void click(int index, int button) {
        row(index).itemView.findViewById(button).performClick();
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            AppHost.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Builds and starts an AudioService from the next recorded start intent, which the caller
     * expects to be the player's.
     */
    private static AudioService nextPlayer() {
        final Intent intent = shadowOf(AppHost.app()).getNextStartedService();
        return Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndTheNextStartLoadsIt() throws Exception {
        // The returned report begins with the label and the playlist's status, followed by one
        // line per track.
        final String first = StartApp.show("first");
        assertTrue(first, first.startsWith("first (playlist SAVED):\n  Aquarela - Faixa de exemplo\n  Garota - Bossa nova"));
        assertTrue(first, first.contains("Rádio MPB - Rádio ao vivo (pls)"));
        // With the remembered playlist cleared, the second start must report FRESH and otherwise
        // the same text as the first.
        Audioplayer_1598379714_60505ac2bd_PlaylistManager.setLastPlaylist(null);
        assertEquals(first.replace("first (playlist SAVED)", "second (playlist FRESH)"), StartApp.show("second"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void onATabletTheGridKeepsItsColumnsWhenItIsAttachedAgain() throws Exception {
        start();
        final RecyclerView list = activity.findViewById(R.id.track_list);
        final ViewGroup parent = (ViewGroup) list.getParent();
        for (int i = 0; i < 2; i++) {
            AppHost.idle();
            // 1280dp wide, aiming at 600dp: two columns of 640dp come closest
            assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
            // Detaching and re-attaching the list must not change its span count.
            parent.removeView(list);
            parent.addView(list);
        }
    }

    @Test
    public void tappingATrackPlaysItsUrlAndTheNextTrackFollows() throws Exception {
        start();
        // ShadowMediaPlayer needs media info registered for each data source before that source
        // can be prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host + "aquarela.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host + "garota.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(0).itemView.performClick();
        final AudioService player = nextPlayer();
        AppHost.idle();
        assertTrue(player.getPlayer().isPlaying());
        assertEquals(DataSource.toDataSource(host + "aquarela.mp3"), shadowOf(player.getPlayer()).getDataSource());
        // Completing the first track must move the index to 1 and switch the data source to the
        // second track's URL.
        shadowOf(player.getPlayer()).invokeCompletionListener();
        assertEquals(1, player.getIndex());
        assertEquals(DataSource.toDataSource(host + "garota.mp3"), shadowOf(player.getPlayer()).getDataSource());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsCopyUntilItIsDeleted() throws Exception {
        served.put("aquarela.mp3", "ID3 audio");
        start();
        click(0, R.id.track_download);
        AppHost.runStartedServices();
        final String url = host + "aquarela.mp3";
        final String path = cache.getCachePath(url);
        assertTrue(cache.isDownloaded(url));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(0).itemView.performClick();
        // Once downloaded, row 0 plays from the cache path instead of the URL.
        assertEquals(DataSource.toDataSource(path), shadowOf(nextPlayer().getPlayer()).getDataSource());

        click(0, R.id.track_delete);
        // Deletion finishes off the test thread, so the test polls until both the file and the
        // downloaded mark are gone.
        waitFor(() -> !new File(path).exists() && !cache.isDownloaded(url));
    }

    @Test
    public void cancelAsksTheDownloaderToStopTheTracksDownload() throws Exception {
        start();
        click(1, R.id.track_download);
        // The download's start is taken off the queue first, so the next recorded start is the
        // cancel.
        assertEquals(FileDownloader.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
        click(1, R.id.track_cancel);
        final Intent cancel = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals("com.dratatec.funcbrazeilieromusicas.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(host + "garota.mp3", cancel.getStringExtra("com.dratatec.funcbrazeilieromusicas.extra.FROM_URI"));
    }

    @Test
    public void aRemotePlaylistPlaysItsFirstStream() throws Exception {
        // The first entry is relative, so it resolves against the playlist URL and is the one
        // played; the absolute second entry is never used.
        served.put("radio_samba.m3u", "#EXTM3U\n#EXTINF:-1,Samba\nao_vivo?q=1\nhttp://127.0.0.1/outro\n");
        start();
        row(2).itemView.performClick();
        // PlaylistRequest fetches on a worker thread, so the test waits until the player's start
        // has been recorded.
        waitFor(() -> shadowOf(AppHost.app()).peekNextStartedService() != null);
        final Intent play = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(host + "ao_vivo?q=1", play.getStringExtra(AudioService.EXTRA_URL));
        assertEquals(2, play.getIntExtra(AudioService.EXTRA_INDEX, -1));
    }

    @Test
    public void remotePlaylistErrorsAreKeptAndShownWhenNothingPlays() throws Exception {
        start();
        row(3).itemView.performClick();  // not served: the fetch fails
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The fetch error's "HTTP 404: url" text is kept in lastError and shown as the toast.
        assertTrue(activity.lastError, activity.lastError.startsWith("HTTP 404"));
        assertEquals(activity.lastError, ShadowToast.getTextOfLatestToast());

        // A pls with no FileN= entry is fetched fine but yields no stream, which is reported as
        // "No stream in" followed by the URL.
        served.put("radio_mpb.pls", "[playlist]\nNumberOfEntries=0\n");
        row(3).itemView.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("No stream"));
        assertEquals(ShadowToast.getTextOfLatestToast(), activity.lastError);
        // After a further onMessage with another code, the latest toast and lastError still agree.
        new Audioplayer_1598379714_60505ac2bd.PlaylistResultListener(activity, null).onMessage("other", 1);
        assertEquals(ShadowToast.getTextOfLatestToast(), activity.lastError);
        // Neither failure recorded a start of the player.
        assertNull(shadowOf(AppHost.app()).getNextStartedService());
    }

    @Test
    public void trackInfoShowsTheTagsReadFromTheMedia() throws Exception {
        // Metadata is keyed by the exact data source, including the empty header map, because
        // TrackInfo.read uses the overload with headers for URLs.
        final DataSource source = DataSource.toDataSource(host + "aquarela.mp3", new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tom Jobim");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "MPB");
        start();
        click(0, R.id.track_info);
        waitFor(() -> activity.trackInfoLoaded);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Aquarela", shadowOf(dialog).getTitle());
        // The message holds the artist and genre tags and then the track's description; no album
        // tag was registered and no album line appears.
        assertEquals("Tom Jobim\nMPB\nFaixa de exemplo", shadowOf(dialog).getMessage());
    }

    @Test
    public void trackInfoFallsBackForStreamsAndUntaggedMediaAndReportsFailures() throws Exception {
        // Reading this URL throws, which must end in the unable_to_get_track_info toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(host + "garota.mp3", new HashMap<>()),
                new IllegalArgumentException("unreadable"));
        start();
        click(2, R.id.track_info);  // a stream: title and description only
        waitFor(() -> activity.trackInfoLoaded);
        assertEquals("Rádio Samba", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("Rádio ao vivo (m3u)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        click(0, R.id.track_info);  // no tags at all
        // The test also waits for row 0's title, because trackInfoLoaded is still true from the
        // stream.
        waitFor(() -> activity.trackInfoLoaded && "Aquarela".equals(activity.trackTitle));
        // With no tags read, the artist is an empty string rather than null.
        assertEquals("", activity.trackArtist);
        assertEquals("Faixa de exemplo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        click(1, R.id.track_info);  // unreadable
        waitFor(() -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getDialogById(3));
    }
}
