package com.mirono.AlfarizkiDev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Listens for one layout pass only: it removes itself and then recomputes the span count once
     * the RecyclerView has a width.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the only name available below Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // The computed count is not recorded in columns, so the next recompute starts from
            // the count set from outside again.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
        }
    }

    protected int columns;
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Increases the span count from the default while the column width stays closer to screen
     * width divided by the default, and stops at the first count that is worse. For example,
     * screen 1200, default 3 (target 400) and recycler 1600: 3 gives 133, 4 gives 0 and 5 gives
     * 80, so the result is 4.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recycler = recyclerRef.get();
        if (recycler == null)
            return defaultSpanCount;

        final int recyclerWidth = recycler.getWidth();

        // If the recycler hasn't yet gone through layout, we can't reliably estimate column size.
        if (recyclerWidth == 0) {
            // Returning the default here is temporary; the listener sets the real count after
            // layout.
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recycler));
            return defaultSpanCount;
        }

        final Context context = recycler.getContext();

        if (ScreenUtils.isLargeScreen(context)) {
            // Number of span counts tried, starting at the default one.
            final int maxSpanX = 9;
            final int spanCountIncrement = 1;

            int spanCount = defaultSpanCount;

            // We initialise column width based on spanCount, then check if that's narrower
            // use spanCount + 1 and repeat.
            int columnWidth = ScreenUtils.getScreenWidth(context) / spanCount;

            int previousSpanDiff = Integer.MAX_VALUE;
            int prevSpanCount = defaultSpanCount;
            int spanDiff = 0;

            // Tries at most 9 counts, from defaultSpanCount up to defaultSpanCount plus 8.
            for (int c = spanCount; c < spanCount + maxSpanX; c += spanCountIncrement) {
                // Calculate the average error of the columns.  If smaller than the previous
                // value, this is the best spanCount candidate at the moment.
                spanDiff = Math.abs(recyclerWidth / c - columnWidth);
                if (spanDiff < previousSpanDiff) {
                    previousSpanDiff = spanDiff;
                    prevSpanCount = c;
                } else if (spanDiff > previousSpanDiff)
                    return prevSpanCount;

            }

            return prevSpanCount;
        }

        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerRef = new WeakReference<>(view);

        // columns is the span count last set from outside, so a recompute starts from it and not
        // from a count computed before.
        super.setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // Recorded so the layout listener and reattachment start from the count set from outside.
        columns = spanCount;
    }
}
