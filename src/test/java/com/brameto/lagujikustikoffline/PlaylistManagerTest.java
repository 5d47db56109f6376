/*
 * Runs each of the three playlist manager services through its actions and checks the broadcasts
 * it sends back, once per manager class given by the parameter list. Before each test, a local
 * receiver records each reply as "ACTION" or "ACTION STATUS" in arrival order, and a seed playlist
 * is set as the manager's current one. The helpers call the manager's static methods by reflection
 * and build intents from its action prefix. The tests compare the recorded list after the queued
 * services have run.
 */
package com.brameto.lagujikustikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each playlist manager's LOAD, EXPAND, SAVE and CANCEL. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra name the managers read and write; it is the same for all three manager
     * classes, unlike the action prefix.
     */
    private static final String EXTRA = "com.brameto.lagujikustikoffline.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row becomes one run of every test, named after the class through "{0}".
        return Arrays.asList(new Object[][]{{Audio595396_PlaylistManager.class},
                {Audioplayer_1594184412_1de36a0f25_PlaylistManager.class},
                {Audioplayer_1594184454_e2e474770d_PlaylistManager.class}});
    }

    private final Class<? extends IntentService> manager;
    /**
     * Filled by the receiver from the main thread and cleared by tests between phases, so each
     * assertion sees only the replies since the last clear.
     */
    private final List<String> received = new ArrayList<>();
    private final AndroidSystem system = new AndroidSystem();
    private final Context context = RuntimeEnvironment.getApplication();
    private String prefix;

    public PlaylistManagerTest(Class<? extends IntentService> manager) {
        this.manager = manager;
    }

    @Before
    public void listen() throws Exception {
        // getActionPrefix is static, hence invoke with a null target; both the filter below and
        // the intent helper depend on it.
        prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
        IntentFilter filter = new IntentFilter();
        // A filter matches only intents whose categories it all holds, so without DEFAULT any
        // reply carrying that category would be dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips the prefix plus "broadcast." (10 characters), so
                // "<prefix>broadcast.ERROR" with status ERROR_SAVING is recorded as "ERROR
                // ERROR_SAVING".
                received.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
        // The first test expects the id, title and author of this seed to survive expanding, which
        // shows that EXPAND adds tracks to the current playlist.
        Playlist seed = new Playlist.PlaylistExpander("seed/playlist", "Seed").build();
        seed.author = "Author";
        call("setCurrentPlaylist", Playlist.class, seed);
    }

    private Object call(String name, Class<?> type, Object arg) throws Exception {
        // getDeclaredMethod also reaches non-public methods, and setAccessible lets them be
        // called; a null type selects the no-argument overload.
        Method method = type != null ? manager.getDeclaredMethod(name, type) : manager.getDeclaredMethod(name);
        method.setAccessible(true);
        return type != null ? method.invoke(null, arg) : method.invoke(null);
    }

    private Intent intent(String action, String filename) {
        // An explicit component plus a per-manager action, so each intent goes to the manager
        // under test only.
        Intent intent = new Intent(prefix + "action." + action, null, context, manager);
        return filename != null ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
    }

    private Intent expand() {
        return intent("EXPAND", "test_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio595396_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio595396_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio595396_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio595396_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * All intents are started before any runs, so they are handled in the order given and their
     * replies arrive in that order.
     */
    private void run(Intent... intents) {
        for (Intent intent : intents) {
            context.startService(intent);
        }
        system.runServices();
    }

    @Test
    public void expandsSavesAndLoadsWhileFresh() throws Exception {
        run(expand());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
        Playlist expanded = (Playlist) call("getCurrentPlaylist", null, null);
        assertEquals("seed/playlist", expanded.id);
        assertEquals("Seed", expanded.title);
        assertEquals("Author", expanded.author);
        assertEquals("Tone in C", expanded.getItem(1).title);

        received.clear();
        // Clearing the current playlist makes the 3 tracks seen afterwards come from the saved
        // file and not from memory.
        call("setCurrentPlaylist", Playlist.class, null);
        run(intent("LOAD", "test_playlist.json"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received);
        assertEquals(3, ((Playlist) call("getCurrentPlaylist", null, null)).size());
    }

    @Test
    public void reportsStaleMissingAndErrors() throws Exception {
        run(expand());
        received.clear();
        // Waiting 5 ms makes the file at least that old, so a MAX_AGE_MILLISECS of 1 yields STALE.
        Thread.sleep(5);
        // The expected replies, in order: an old file, a missing file, no filename at all and an
        // empty filename for SAVE.
        run(intent("LOAD", "test_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L),
                intent("LOAD", "missing.json"), intent("LOAD", null), intent("SAVE", ""));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND",
                "ERROR ERROR_LOADING", "ERROR ERROR_SAVING"), received);
    }

    @Test
    public void cancelStopsExpandAndLoad() throws Exception {
        // Built directly and not started through the context, so the test controls when each
        // intent is handled.
        IntentService service = Robolectric.buildIntentService(manager).create().get();
        // CANCEL goes through onStartCommand first, so the cancel is already recorded before the
        // EXPAND and LOAD handled below.
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        // onHandleIntent is protected, so it is reached by reflection and runs on this thread.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, expand());
        handle.invoke(service, intent("LOAD", "test_playlist.json"));
        // Delivers the replies that were posted to the main looper.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("ERROR CANCELLED_EXPANDING", received.get(0));
        assertEquals("ERROR CANCELLED_LOADING", received.get(received.size() - 1));
        assertFalse(received.contains("PLAYLIST_EXPANDED"));
        // Because the expand was cancelled, its SAVE_AFTER_EXPANDING never wrote the file.
        assertFalse(context.getFileStreamPath("test_playlist.json").exists());
    }
}
