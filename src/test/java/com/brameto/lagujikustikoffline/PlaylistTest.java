/*
 * Checks Playlist on its own: where the current index moves under each repeat mode, that shuffling
 * visits each track once, that expanding reads M3U lists served over HTTP, and that a corrupt
 * saved file fails the load. Each playlist is built with PlaylistExpander from three asset tracks
 * whose titles equal their file names.
 */
package com.brameto.lagujikustikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

/** The playlist rules: moves by repeat and shuffle mode, expanding, loading. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Used both as file names and as titles.
     */
    private static final String[] FILES = {"a.wav", "b.wav", "c.wav"};

    private static Playlist playlist(Playlist.RepeatMode repeat) {
        Playlist playlist = new Playlist.PlaylistExpander("p", "P")
                .addTracks(FILES, FILES, null, new String[]{"asset", "asset", "asset"}).build();
        playlist.repeatMode = repeat;
        return playlist;
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // OFF stops at the last track on automatic advance but wraps to the first on a manual one,
        // and stepping back from index 0 wraps to the last (2).
        assertFalse(off.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.moveToNext(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertTrue(off.moveToPrevious());
        assertEquals(2, off.getCurrentIndex());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats the same index (1) on automatic advance, while a manual advance still
        // moves on to 2.
        assertTrue(one.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.moveToNext(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceARound() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle order is set only when shuffle() is called after the mode is set.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        // Set.add returns false on a repeat, so any index visited twice fails; the loop ends when
        // automatic advance with OFF reports the end of the round.
        while (playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, played.size());
    }

    @Test
    public void expandReadsListedTracksAndFailsOnAMissingList() throws Exception {
        // Port 0 lets the system pick a free port, read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // An #EXTINF line gives the title of the next entry; the second entry has none, and
            // the test expects its URL to be used as the title.
            byte[] body = "#EXTM3U\n#EXTINF:5,First song\nsongs/1.mp3\nhttp://example.invalid/2.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Playlist expanded = new Playlist.PlaylistExpander("p", "P").expand(
                    new String[]{"x.wav", base + "/list.m3u"}, new String[]{"X", "List"}, null,
                    new String[]{"asset", "playlist"}).build();
            // One asset plus the two entries of the list: the "playlist" track is replaced by what
            // it lists.
            assertEquals(3, expanded.size());
            assertEquals("First song", expanded.getItem(1).title);
            // The relative entry is resolved against the list's URL: base + "/list.m3u" plus
            // "songs/1.mp3" gives base + "/songs/1.mp3".
            assertEquals(base + "/songs/1.mp3", expanded.getItemUri(1));
            assertEquals("http://example.invalid/2.mp3", expanded.getItem(2).title);

            // Nothing is served at /none.m3u, so the server answers 404, and a list that cannot be
            // read makes build() return null.
            assertNull(new Playlist.PlaylistExpander("p", "P").expand(new String[]{base + "/none.m3u"},
                    null, null, new String[]{"playlist"}).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreadableSavedFileFailsTheLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE; the file has no closing brace, so it cannot be parsed as JSON.
        try (FileOutputStream out = context.openFileOutput("bad.json", 0)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "bad.json");
        assertTrue(loader.isFailed());
    }
}
