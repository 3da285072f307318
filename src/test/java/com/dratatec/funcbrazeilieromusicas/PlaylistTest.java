/*
 * Exercises Playlist's inner helpers without the services. PlaylistExpander builds a playlist from
 * four parallel arrays, and PlaylistStore saves a playlist to an app file, then opens it and reads
 * it back. Both can be stopped: the expander through cancel, and the store through its stopReason
 * field set before read or save.
 */
package com.dratatec.funcbrazeilieromusicas;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.IOException;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the playlist jobs rest on: track URLs, missing entries, and cancelling. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void expandResolvesRelativeFilesAndFillsMissingEntries() {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("p1", "Samba");
        // The folder has no trailing slash, and the expected file shows that a separator is added
        // when a relative name is joined to it.
        e.folder = "http://localhost:8089/musicas";
        e.album = "Album"; e.coverUrl = "http://localhost:8089/c.png"; e.totalTracks = 2;
        assertTrue(e.isQueued());
        // The titles, descriptions and types arrays are shorter than the files, so missing entries
        // are filled: the second title becomes the last path segment b.pls, the first description
        // an empty string, and the first type mp3, matching its extension.
        Playlist p = e.expand(new String[] {"a.mp3", "http://localhost:8089/r/b.pls"},
                new String[] {"A"}, new String[0], new String[0]).getResult();
        // Once expand has returned its result, the expander is neither queued nor running.
        assertFalse(e.isQueued() || e.isRunning());
        assertEquals(Arrays.asList("p1", "Samba", "Album", e.coverUrl, 2),
                Arrays.asList(p.id, p.name, p.album, p.coverUrl, p.totalTracks));
        AudioItem a = p.tracks.get(0), b = p.tracks.get(1);
        assertEquals(Arrays.asList("http://localhost:8089/musicas/a.mp3", "A", "", "mp3"),
                Arrays.asList(a.file, a.title, a.description, a.type));
        // An absolute URL is kept as given instead of being joined to the folder.
        assertEquals(Arrays.asList("http://localhost:8089/r/b.pls", "b.pls"),
                Arrays.asList(b.file, b.title));
    }

    @Test
    public void cancelledExpandReadAndSaveStop() throws IOException {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("p1", "Samba");
        // Cancelling before expand makes the result null and leaves isCancelled true.
        e.cancel();
        assertNull(e.expand(new String[] {"a.mp3"}, new String[0], new String[0], new String[0])
                .getResult());
        assertTrue(e.isCancelled());

        Playlist p = new Playlist("p1", "Samba");
        p.tracks.add(new AudioItem("a.mp3", "A", "", "mp3"));
        new Playlist.PlaylistStore(p).save(app, "p.dat");
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.open(app, "p.dat");
        // Setting stopReason to CANCELLED after open makes read return null.
        store.stopReason = Playlist.PlaylistStore.Reason.CANCELLED;
        assertNull(store.read(app));

        Playlist.PlaylistStore writer = new Playlist.PlaylistStore(new Playlist("p2", "Outra"));
        writer.stopReason = Playlist.PlaylistStore.Reason.CANCELLED;
        try {
            // A cancelled save throws IOException and ends with isWriting false.
            writer.save(app, "p.dat");
            fail("a cancelled save must not finish");
        } catch (IOException expected) {
            assertFalse(writer.isWriting());
        }
        store = new Playlist.PlaylistStore();
        store.open(app, "p.dat");
        // The file still holds p1, so the cancelled save did not overwrite it.
        assertEquals("p1", store.read(app).id);
    }
}
