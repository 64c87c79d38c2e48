/*
 * On tablets, picks a column count whose width best matches a reference width split into the
 * configured number of columns; on other devices it keeps the configured count. The count is
 * computed when the manager is attached. If the view has no width yet, a one-shot layout listener
 * computes it after layout. The attached view is held weakly between attach and detach. The
 * configured count is kept apart from the computed one, so each computation starts from it.
 */
package com.zendero.faredsong;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A wrapper subclass of GridLayoutManager that dynamically computes
 * its span count based on the width of the RecyclerView at runtime.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * This mirrors the span count set through the setSpanCount override. It is the minimum passed
     * to computeSpanCount, so a computed count is set through super and leaves it as it is.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int initialColumns) {
        super(context, initialColumns);
    }

    /**
     * Returns min when detached, not laid out or not on a tablet. Otherwise it scans column counts
     * upward from min. Example: reference width 1200 and min 3 give 400; a 1600 width yields
     * deltas 133 at 3, 0 at 4 and 80 at 5, so it returns 4.
     */
    protected final int computeSpanCount(int min) {
        final RecyclerView recycler = recyclerRef.get();
        if (recycler == null) {
            return min;
        }
        if (recycler.getWidth() == 0) {
            // the recycler view has not yet been laid out
            final SpanUpdateListener layoutListener = new SpanUpdateListener(recycler);
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            return min;
        }
        final Context context = recycler.getContext();
        if (!DisplayUtils.isTablet(context)) {
            return min;
        } else {
            final int screenWidth = recycler.getWidth();
            // Counts from min through min + 8 are tried, nine in all.
            final int maxNumberOfColumns = min + 9; // tries at most 9 column counts

            final int minimumColumnWidth = DisplayUtils.getReferenceWidth(context) / min;
            int bestNumberOfColumns = min;
            int smallestDelta = Integer.MAX_VALUE;
            int previousDelta = Integer.MAX_VALUE;
            for (int columns = min; columns < maxNumberOfColumns; columns++) {
                final int delta = Math.abs((screenWidth / columns) - minimumColumnWidth);
                if (delta < smallestDelta) {
                    smallestDelta = delta;
                    bestNumberOfColumns = columns;
                } else if (delta > previousDelta) {
                    return bestNumberOfColumns;
                }
                previousDelta = delta;
            }
            return bestNumberOfColumns;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        final int spanCount = computeSpanCount(this.spanCount);
        // Goes through super so the configured count in spanCount is not replaced by the computed
        // one.
        super.setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With the reference cleared, computeSpanCount returns its minimum until the next attach.
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        this.spanCount = count;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final RecyclerView recycler = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removing itself first makes the listener run once per registration.
                recycler.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            final int spanCount = computeSpanCount(ColumnGridLayoutManager.this.spanCount);
            // If this manager is still the view's layout manager, super is used so the configured
            // count stays intact; otherwise the other manager receives the count.
            if (layoutManager == ColumnGridLayoutManager.this) {
                ColumnGridLayoutManager.super.setSpanCount(spanCount);
            } else {
                layoutManager.setSpanCount(spanCount);
            }
        }

    }

}
