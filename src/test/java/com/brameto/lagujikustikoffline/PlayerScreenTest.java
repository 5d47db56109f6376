/*
 * Opens the player screen with an AudioService bound and checks its initial state: toolbar title,
 * three rows from resources, no current track and zero times. It also follows the playlist
 * manager's status, stored in shared preferences, across a recreated screen, from the spinner
 * shown while expanding, through refresh and saving, to the playlist loaded back after a stop and
 * restart.
 */
package com.brameto.lagujikustikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player screen opens; its playlist is refreshed, saved and reloaded. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private final AndroidSystem system = new AndroidSystem();
    private final Context context = RuntimeEnvironment.getApplication();

    private static String text(Audio595396 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTheBoundInTracks() {
        system.bind(AudioService.class);
        Audio595396 activity = Robolectric.buildActivity(Audio595396.class).setup().get();
        system.runServices();

        assertEquals("Lagu Jikustik", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // All three tracks are laid out as rows, and the second row is Tone in C.
        assertEquals(3, list.getChildCount());
        assertEquals("Tone in C", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        // With nothing played yet, the title reads No track and both times read 0:00.
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void refreshExpandsWithSpinnerSavesAndReloadsOnRestart() {
        // The screen comes back while its playlist manager is still expanding its playlist
        context.getSharedPreferences("com.brameto.lagujikustikoffline.Audio595396.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        // Saved instance state as a recreated screen would get it, with an expandable playlist and
        // a refresh still pending.
        Bundle saved = new Bundle();
        saved.putBoolean("PlaylistIsExpandable", true);
        saved.putBoolean("NeedRefreshAction", true);
        system.bind(AudioService.class);
        ActivityController<Audio595396> controller = Robolectric.buildActivity(Audio595396.class).setup(saved);
        Audio595396 activity = controller.get();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Because the stored status is EXPANDING, the refresh item's action view starts expanded,
        // showing progress.
        assertTrue(refresh.isActionViewExpanded());

        // Tapping refresh finishes the expansion: the action view collapses, the adapter holds
        // three tracks and the stored status becomes SAVED.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        system.runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio595396_PlaylistManager.getStatus(activity));

        // Saved on stop; on coming back the saved playlist is loaded
        List<String> loaded = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Audio595396_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        // The loaded broadcast carries the default category, so the filter must list it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                loaded.add(intent.getStringExtra("com.brameto.lagujikustikoffline.PlaylistManager.extra.PLAYLIST_ID"));
            }
        }, filter);
        // Stopping the screen saves the playlist; restarting it loads the saved one back.
        controller.pause().stop();
        system.runServices();
        controller.restart().start().resume();
        system.runServices();
        // Exactly one loaded broadcast, naming the saved playlist's id, shows the playlist was
        // reloaded once on return.
        assertEquals(Arrays.asList("Audio595396/playlist_0"), loaded);
    }
}
