/*
 * Checks that ColumnGridLayoutManager derives its column count from the width of its view, keeping
 * the minimum given to it in portrait and, in landscape, taking the count whose columns come
 * closest to the portrait width. The qualifiers use mdpi, so dp and px are equal in the worked
 * numbers. The tests cover attaching after layout, detaching and reattaching, and attaching while
 * the width is still zero.
 */
package com.brameto.lagujikustikoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    // Minimum 2: a portrait column is 400 / 2 = 200 px wide. Across the 800 px of landscape,
    // 3 columns are 266 px (66 off), 4 are 200 px (0 off) and 5 are 160 px (40 off): 4 wins.
    @Test
    public void landscapeTakesTheCountWhoseColumnsAreNearestPortraitOnes() {
        assertEquals(2, spanCount("w400dp-h800dp-port-mdpi"));
        assertEquals(4, spanCount("w800dp-h400dp-land-mdpi"));
    }

    @Test
    public void reattachingInLandscapeKeepsTheCount() {
        RecyclerView view = recyclerView("w800dp-h400dp-land-mdpi");
        Activity activity = (Activity) view.getContext();
        activity.setContentView(view);
        // Idling lets layout run, so the view already has its 800 px width when the manager is
        // attached.
        shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        assertEquals(4, manager.getSpanCount());

        // Swapping the view out and back in must not reset the count to the minimum.
        activity.setContentView(new View(activity));
        activity.setContentView(view);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void aWidthUnknownAtAttachIsTakenAfterTheFirstLayout() {
        RecyclerView view = recyclerView("w800dp-h400dp-land-mdpi");
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 2);
        view.setLayoutManager(manager);
        ((Activity) view.getContext()).setContentView(view);
        // Attached before any layout pass, the width is 0, so the count stays at the minimum of 2.
        assertEquals(0, view.getWidth());
        assertEquals(2, manager.getSpanCount());

        shadowOf(Looper.getMainLooper()).idle();
        // The first layout supplies the 800 px width, and the count is recomputed to 4.
        assertEquals(4, manager.getSpanCount());
    }

    private static int spanCount(String qualifiers) {
        RecyclerView view = recyclerView(qualifiers);
        ((Activity) view.getContext()).setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 2);
        view.setLayoutManager(manager);
        return manager.getSpanCount();
    }

    private static RecyclerView recyclerView(String qualifiers) {
        // New qualifiers apply to the activity built next, which gives the view its screen size.
        RuntimeEnvironment.setQualifiers(qualifiers);
        return new RecyclerView(Robolectric.buildActivity(Activity.class).setup().get());
    }
}
