package com.brameto.lagujikustikoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * In landscape, picks the column count that keeps column width closest to the width of a portrait
 * column.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef
            = new WeakReference<RecyclerView>(null);
    /**
     * Kept equal to the last span count set.
     */
    protected int spanCount;
    /**
     * The constructor's span count: the portrait count, and the minimum for each computation.
     */
    private final int portraitSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        portraitSpanCount = spanCount;
    }

    protected final int computeSpanCount(int minSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return minSpanCount;

        int recyclerViewWidth = recyclerView.getWidth();
        if (recyclerViewWidth == 0) {
            // The width has not been calculated yet, so we delay
            // the computing of the span count until the first layout
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(
                    new ColumnLayoutListener(recyclerView));
            return minSpanCount;
        }
        final int maxSpanIncrements = 9;

        Context context = recyclerView.getContext();
        boolean landscapeMode = ScreenUtils.isLandscape(context);

        int numColumns = minSpanCount;
        if (landscapeMode) {
            // Column width with the minimum span count
            final int targetColumnWidth = ScreenUtils.getPortraitWidth(context) / minSpanCount;

            // Pick the span count whose column width is closest to the target
            int bestDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            for (int i = 0; i < maxSpanIncrements; i++) {
                int columns = minSpanCount + i;
                int diff = Math.abs(recyclerViewWidth / columns - targetColumnWidth);

                if (diff < bestDiff) {
                    numColumns = columns;
                    bestDiff = diff;
                } else if (diff > previousDiff) {
                    // The differences grow again, so return the best value
                    return numColumns;
                }
                previousDiff = diff;
            }
        }

        return numColumns;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<RecyclerView>(view);

        // Each computation starts from the constructor's count, whatever was set since.
        setSpanCount(computeSpanCount(portraitSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // While detached, computeSpanCount returns its argument unchanged.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Remove the listener so that it is called only once
            final RecyclerView view = recyclerView;
            // Before Jelly Bean, only the older method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager)
                    recyclerView.getLayoutManager();
            // The width is normally known by now. If it is still 0, another listener is
            // registered.
            layoutManager.setSpanCount(computeSpanCount(portraitSpanCount));
        }
    }
}
