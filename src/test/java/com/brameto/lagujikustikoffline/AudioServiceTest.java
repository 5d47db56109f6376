/*
 * Drives the playback service through the player screen Audio595396 and through PLAY intents, with
 * the shadow media player reporting every track as 4000 ms long so time labels and track ends are
 * predictable. setUp binds one AudioService through AndroidSystem before any screen is built, and
 * the tests assert on that instance. Each UI action is followed by runServices so its command
 * reaches the service before asserting, and advance moves the main looper's clock so progress
 * updates and track completion fire. The tests cover transport controls, seeking, the
 * notification's content intent, auto-play across recreation, shuffle and repeat modes kept across
 * screens, what follows a track's end under each repeat mode, and a PLAY sent before its playlist
 * is loaded.
 */
package com.brameto.lagujikustikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.brameto.lagujikustikoffline.extra.";

    private final AndroidSystem system = new AndroidSystem();
    private final Context app = RuntimeEnvironment.getApplication();
    private AudioService service;

    @Before
    public void setUp() {
        // Every track lasts 4 s, as the device would read from the file
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        service = system.bind(AudioService.class);
    }

    @After
    public void tearDown() {
        // Destroying the service ends playback so no state or posted work carries into the next
        // test.
        service.onDestroy();
    }

    @Test
    public void playsPausesResumesSkipsSeeksAndStopsFromThePlayerScreen() {
        Audio595396 screen = Robolectric.buildActivity(Audio595396.class).setup().get();

        // Tapping the first row plays track 0, and the total time reads 0:04 from the 4000 ms
        // duration.
        tapRow(screen, 0);
        assertEquals("Tone in A", text(screen, R.id.track_title));
        assertEquals("0:04", text(screen, R.id.time_total));
        // The foreground notification's content intent must reopen the player screen and flag that
        // it came from the notification.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio595396.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        advance(2000);
        assertEquals("0:02", text(screen, R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The range allows for progress updates that do not land exactly on 2000 ms.
        assertTrue(seekBar.getProgress() >= 2000 && seekBar.getProgress() < 3000);

        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();
        View time = screen.findViewById(R.id.time_current);
        // While paused the current time label blinks: its visibility flips within 500 ms while the
        // position stays fixed.
        int visibility = time.getVisibility();
        advance(500);
        assertNotEquals(visibility, time.getVisibility());
        assertEquals(position, service.getCurrentPosition());

        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        // After resuming, 1000 ms more bring the label to 0:03 and it is shown steadily again.
        advance(1000);
        assertEquals("0:03", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, time.getVisibility());

        // next and prev step through playlist order: track 0 is Tone in A, track 1 is Tone in C.
        click(screen, R.id.next);
        assertEquals("Tone in C", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Tone in A", text(screen, R.id.track_title));

        // A user-driven change to 3000 seeks the player; advance(0) runs the work posted for it so
        // both position and label update.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        advance(0);
        assertEquals(3000, service.getCurrentPosition());
        assertEquals("0:03", text(screen, R.id.time_current));

        // Stop comes from the options menu; afterwards the service is stopped and the label resets
        // to 0:00.
        shadowOf(screen).clickMenuItem(R.id.stop);
        system.runServices();
        assertTrue(service.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void anAutoPlayTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() {
        // AutoPlayTrack 1 makes the screen start track 1, Tone in C, when it is created.
        ActivityController<Audio595396> controller = Robolectric.buildActivity(Audio595396.class,
                new Intent(app, Audio595396.class).putExtra("AutoPlayTrack", 1)).setup();
        system.runServices();
        assertEquals("Tone in C", service.getTrackTitle());
        click(controller.get(), R.id.next);

        // Recreation keeps the same intent, yet the track must not restart: the title stays Tone
        // in E after next moved past Tone in C.
        controller.recreate();
        system.runServices();
        assertEquals("Tone in E", service.getTrackTitle());
    }

    @Test
    public void shuffleAndRepeatTogglesReachTheServiceAndSurviveARestart() {
        // Each click advances a mode: shuffle alternates between on and off, and repeat goes
        // ONE_TRACK, ALL_TRACKS, OFF over the three rounds.
        Playlist.ShuffleMode[] shuffle = {Playlist.ShuffleMode.SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL};
        Playlist.RepeatMode[] repeat = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        int[] shuffleItems = {R.id.shuffle_mode_on, R.id.shuffle_mode_off};
        int[] repeatItems = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};

        ActivityController<Audio595396> controller = Robolectric.buildActivity(Audio595396.class).setup();
        for (int round = 0; round < 3; round++) {
            click(controller.get(), R.id.indicator_shuffle);
            click(controller.get(), R.id.indicator_repeat);
            assertEquals(shuffle[round % 2], service.getShuffleMode());
            assertEquals(repeat[round], service.getRepeatMode());

            // The screen is destroyed and rebuilt every round, so the checked menu items must come
            // from state kept outside the screen.
            controller.pause().stop().destroy();
            controller = Robolectric.buildActivity(Audio595396.class).setup();

            Menu menu = ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
            controller.get().onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(shuffleItems[round % 2]).isChecked());
            assertTrue(menu.findItem(repeatItems[round]).isChecked());
        }
    }

    @Test
    public void aTrackThatEndsMovesOnByTheRepeatMode() {
        // repeat mode, track that ends, track playing next (-1: stopped)
        Object[][] cases = {
                {Playlist.RepeatMode.OFF, 0, 1},
                {Playlist.RepeatMode.OFF, 2, -1},
                {Playlist.RepeatMode.ONE_TRACK, 1, 1},
                {Playlist.RepeatMode.ALL_TRACKS, 2, 0},
        };
        // Each case gets a fresh playlist so the index and mode of one case cannot leak into the
        // next.
        for (Object[] c : cases) {
            Playlist playlist = tracks();
            playlist.repeatMode = (Playlist.RepeatMode) c[0];
            service.setPlaylist(playlist);
            app.startService(play().putExtra(EXTRA + "TRACK_INDEX", (int) c[1]));
            system.runServices();
            assertTrue(service.isPlaying());

            // 4000 ms plays the track to its end: OFF moves on from 0 to 1 but stops after the
            // last track, ONE_TRACK replays 1, ALL_TRACKS wraps from 2 to 0.
            advance(4000);
            int next = (int) c[2];
            assertEquals(next == -1 ? AudioService.State.Stopped : AudioService.State.Playing,
                    service.getState());
            if (next != -1) {
                assertEquals(next, playlist.getCurrentIndex());
                // A position under 1000 ms shows the next track started from its beginning.
                assertTrue(service.getCurrentPosition() < 1000);
            }
        }
    }

    @Test
    public void aPlayBeforeItsPlaylistPlaysOnceTheManagerHasLoadedIt() throws Exception {
        Playlist saved = tracks();
        new Playlist.PlaylistLoader(saved).save(app, "Audio595396_playlist.json");
        // The load intent names the file the playlist was just saved to, and is passed to the
        // service as a PendingIntent.
        Intent load = Audio595396_PlaylistManager.createLoadIntent(app, "Audio595396_playlist.json");

        // The index is out of date; the title names the track
        app.startService(play().putExtra(EXTRA + "TRACK_INDEX", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", saved.id)
                .putExtra(EXTRA + "TITLE", "Tone in E")
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio595396_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        system.runServices();

        // The PLAY waits for the playlist manager to load the named playlist, then picks the track
        // by its title, Tone in E, over the stale index 0.
        assertTrue(service.isPlaying());
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("Tone in E", service.getTrackTitle());
    }

    private Playlist tracks() {
        // Builds the three-track playlist from resource arrays, using the same id the player
        // screen's playlist carries.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio595396/playlist_0";
        return expander.addTracks(app, R.array.Audio595396_track_files, R.array.Audio595396_track_titles,
                R.array.Audio595396_track_descriptions, R.array.Audio595396_track_types).build();
    }

    private Intent play() {
        return new Intent("com.brameto.lagujikustikoffline.audio.action.PLAY", null, app, AudioService.class);
    }

    private void tapRow(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView creates view holders only after measure and layout; exact 480 by 800
        // specs ensure row 0 exists to be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        system.runServices();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        system.runServices();
    }

    private void advance(long ms) {
        // idleFor moves the main looper's clock forward, running every message due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
