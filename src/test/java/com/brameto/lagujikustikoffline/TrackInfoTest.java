/*
 * Checks the track info screens of both players: tags read from the asset through the media
 * retriever, a live stream's status page served by a local HTTP server, and errors and cancels
 * during the lookups. The fields page and blocking choose what the server returns and whether it
 * waits on the release latch; both are read on the server's thread. tearDown opens the latch,
 * stops the server, clears the retriever's sources and empties both static current playlists, so
 * no test sees another's state. Most steps wait through system.await until the background work has
 * finished.
 */
package com.brameto.lagujikustikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AndroidSystem system = new AndroidSystem();
    /**
     * Holds a blocking request until the cancel test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private volatile String page;
    private volatile boolean blocking;

    @After
    public void tearDown() {
        // Opened before the server stops, so a handler still waiting on it can return.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
        DataSource.reset();
        // The current playlists are static, so without this a later test would start with this
        // test's tracks.
        Audio595396_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1594184454_e2e474770d_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void boundInTrackShowsTitleTagsAndDescription() throws Exception {
        Audio595396 activity = playerScreen();
        tag("track1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        tag("track1.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");

        trackInfoItem(activity);
        system.await(() -> activity.showingTrackInfo);

        // The title, a blank line, then "artist - title" from the tags added above.
        assertEquals("Tone in A\n\nSinger - Song", text(R.id.title_text));
        assertEquals("Three seconds of a 440 Hz tone", text(R.id.description_text));
    }

    @Test
    public void liveStreamShowsServerStatusFromItsStatusPage() throws Exception {
        // The seven fields map as: current listeners 12, status 1 (online), peak 30, maximum 100,
        // unique 9, bitrate 128; the rest of the body, commas included, is the song title.
        page = "<html><body>12,1,30,100,9,128,Band, The - Song, live</body></html>";
        Audio595396 activity = playerScreenWithStream();

        trackInfoItem(activity);
        system.await(() -> activity.showingTrackInfo);

        assertEquals("Radio\n\nBand, The - Song, live", text(R.id.title_text));
        assertEquals("Server is online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(R.id.shoutcast_text));
        assertEquals("Live", text(R.id.description_text));
    }

    @Test
    public void cancelledProgressDialogStopsTheLookup() throws Exception {
        page = "<html><body>1,1,1,1,1,1,Song</body></html>";
        // The server holds the status request, so the lookup is still running when the dialog is
        // cancelled.
        blocking = true;
        Audio595396 activity = playerScreenWithStream();

        trackInfoItem(activity);
        TrackInfoTask task = activity.infoTask;
        ShadowDialog.getLatestDialog().cancel();
        // Runs the dialog's cancel listener on the main looper before the request is released.
        shadowOf(Looper.getMainLooper()).idle();
        release.countDown();
        // The task is captured first, so the test can wait on it even after the activity drops its
        // reference.
        system.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        assertTrue(task.isCancelled());
        assertFalse(activity.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void statusPageIsReadOnlyWhenItHoldsSevenValues() throws Exception {
        // Upper-case tags, a meta element and an empty seventh value still parse; status 0 is read
        // as given, and the title is "".
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<BODY>3,0,5,50,2,64,</BODY></html>";
        ShoutcastInfo info = streamStatus();
        assertEquals(3, info.currentListeners);
        assertEquals(0, info.serverStatus);
        assertEquals(5, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("", info.getSongTitle());

        // Each page must give the shared empty instance: six values without a trailing comma, a
        // non-number, no body tags, and no page at all (a 404).
        for (String bad : new String[]{"<html><body>3,1,5,50,2,64</body></html>",
                "<html><body>3,1,5,50,two,64,Song</body></html>", "3,1,5,50,2,64,Song", null}) {
            page = bad;
            assertSame(bad, ShoutcastInfo.empty(), streamStatus());
        }
    }

    @Test
    public void audioplayerScreenShowsTagsItemOrFailure() throws Exception {
        Audioplayer_1594184454_e2e474770d activity = audioplayerScreen();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The list loads on its own, so the tags are added only after its three tracks are shown.
        system.await(() -> list.getCount() == 3);
        tag("track1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        tag("track1.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        tag("track1.wav", MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");

        list.performItemClick(null, 0, 0);
        // Waits for both the new title and an info dialog that is showing, since the dialog
        // appears after the lookup finishes.
        system.await(() -> "Tone in A".equals(activity.infoTitle) && dialogShowing());
        assertEquals("Artist: Singer", text(R.id.info_artist));
        assertEquals("Album: Album", text(R.id.info_album));
        assertEquals("Genre: Pop", text(R.id.info_genre));
        assertEquals("Three seconds of a 440 Hz tone", text(R.id.info_description));

        list.performItemClick(null, 1, 1);
        system.await(() -> "Tone in C".equals(activity.infoTitle) && dialogShowing());
        // A track with no artist tag hides the artist row, which is not left empty.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.info_artist).getVisibility());
        assertEquals("Three seconds of a 523 Hz tone", text(R.id.info_description));
        // A new instance of the screen starts with the info shown last
        assertEquals("Tone in C", Robolectric.buildActivity(Audioplayer_1594184454_e2e474770d.class).create().get().infoTitle);

        // The retriever throws for the third asset, so the lookup fails and shows a toast.
        ShadowMediaMetadataRetriever.addException(source("track3.wav"), new IllegalArgumentException("not media"));
        list.performItemClick(null, 2, 2);
        system.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.lastTrackInfoError.contains("track3.wav"));
    }

    @Test
    public void lookupErrorCodesKeepTheMessageOfFailuresOnly() throws Exception {
        Audioplayer_1594184454_e2e474770d activity = audioplayerScreen();
        AudioItem missing = new AudioItem("missing.wav", "Gone", "", AudioItem.TrackType.ASSET);

        // The listener is tied to the activity, so a failure shows on it through
        // lastTrackInfoError and a toast.
        TrackLookup lookup = new TrackLookup(activity, "", new Audioplayer_1594184454_e2e474770d.TrackResultListener(activity, missing));
        lookup.execute(missing);
        system.await(() -> ShadowToast.getLatestToast() != null);
        assertTrue(activity.lastTrackInfoError.startsWith("Cannot open missing.wav"));

        activity.lastTrackInfoError = null;
        ShadowToast.reset();
        AudioItem track = new AudioItem("track1.wav", "Tone", "", AudioItem.TrackType.ASSET);
        TrackLookup cancelled = new TrackLookup(activity, "", new Audioplayer_1594184454_e2e474770d.TrackResultListener(activity, track));
        cancelled.execute(track);
        // Cancelling right after execute: a cancelled lookup leaves no error text and no toast,
        // and marks no info as available.
        cancelled.cancel(true);
        system.await(() -> cancelled.getStatus() == AsyncTask.Status.FINISHED);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.lastTrackInfoError);
        assertNull(ShadowToast.getLatestToast());
        assertFalse(activity.trackInfoAvailable);
    }

    /** "Track info" from the context menu of the first track */
    private static void trackInfoItem(Audio595396 activity) {
        RoboMenuItem item = new RoboMenuItem(0);
        // Group 6 is the track info action; item 0 is the first track.
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    private Audio595396 playerScreen() {
        // Bound before the activity is built, so the activity connects to it when it starts.
        system.bind(AudioService.class);
        Audio595396 activity = Robolectric.buildActivity(Audio595396.class).setup().get();
        system.runServices();
        return activity;
    }

    /** The player screen with one live stream, its status page served here. */
    private Audio595396 playerScreenWithStream() throws Exception {
        Audio595396 activity = playerScreen();
        // Replaces the manager's static playlist with one stream whose URL points at the local
        // server; the status page must be found at /7.html on that host, the only path served.
        Audio595396_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio595396/playlist_0", 0)
                .addTracks(new String[]{serve() + "/stream"}, new String[]{"Radio"}, new String[]{"Live"},
                        new String[]{"stream"}).build());
        // The PLAYLIST_LOADED broadcast makes the open activity take up the new playlist.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(Audio595396_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
        system.runServices();
        return activity;
    }

    private Audioplayer_1594184454_e2e474770d audioplayerScreen() {
        Audioplayer_1594184454_e2e474770d activity =
                Robolectric.buildActivity(Audioplayer_1594184454_e2e474770d.class).setup().get();
        system.runServices();
        return activity;
    }

    private ShoutcastInfo streamStatus() throws Exception {
        ShoutcastInfo[] result = new ShoutcastInfo[1];
        // Reuses a running server, so the loop in the parsing test serves each new page from the
        // same address.
        String url = server == null ? serve() : "http://127.0.0.1:" + server.getAddress().getPort();
        // The array holds the result set by the callback, which the test then waits for.
        new ShoutcastInfoTask(info -> result[0] = info).execute(url + "/stream");
        system.await(() -> result[0] != null);
        return result[0];
    }

    /** Serves the page as /7.html (a missing page is a 404) and returns the server's URL. */
    private String serve() throws Exception {
        // Port 0 picks a free port, read back in the returned URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // Only the cancel test sets blocking; the handler then waits until the latch
                // opens.
                if (blocking) {
                    release.await();
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the server's thread.
                Thread.currentThread().interrupt();
            }
            byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            // A length of -1 tells HttpServer to send no body, so a null page is a bare 404 and an
            // empty page a bare 200.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Gives the bound-in file a tag, for the retriever reading it through its descriptor. */
    private static void tag(String asset, int key, String value) throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(source(asset), key, value);
    }

    private static DataSource source(String asset) throws Exception {
        // The key is built from the start offset, so tags and exceptions added for an asset match
        // when the app opens that asset through its own descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(asset)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    private static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The info_title view marks the track info dialog, so a progress dialog that is still
        // showing does not count.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.info_title) != null;
    }

    private static String text(int id) {
        // Reads from the latest dialog only, so it must be called while the dialog under test is
        // the newest one.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}
