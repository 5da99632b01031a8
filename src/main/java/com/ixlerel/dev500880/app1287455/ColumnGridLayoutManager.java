/*
 * A GridLayoutManager that, when attached to a RecyclerView, picks the number of columns whose
 * width comes closest to a preferred width from ThemeUtils, but only when adaptive columns are
 * enabled. On attach it keeps a weak reference to the view and recomputes the span count. If the
 * view has not been measured yet, a one-shot global layout listener repeats the computation after
 * layout. The spanCount field is kept in step with the grid through the setSpanCount override.
 */
package com.ixlerel.dev500880.app1287455;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The reference is weak so the manager does not keep the view alive. Detaching clears it,
     * after which computeSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Shadows the grid's span count so computeSpanCount can start from the last value that was
     * set.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Picks the span count whose column width comes closest to the preferred column width.
     *
     * @param currentSpanCount The current span count.
     * @return The suggested span count per row.
     */
    protected final int computeSpanCount(int currentSpanCount) {
        // At most nine candidates are tried: the current span count and up to eight more columns.
        final int BESTSPANCOUNTDELTA_MAX = 9;

        int spanCount = currentSpanCount;
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (null == recyclerView) {
            return spanCount;
        }
        int viewWidth = recyclerView.getWidth();
        if (0 == viewWidth) {
            // The LayoutManager was attached even before the width of the parent view was determined.
            // We need to compute the width after the global layout pass.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (ThemeUtils.useAdaptiveColumns(context)) {
            // Example: a preferred width of 1200 over 3 spans gives a target of 400. With a view
            // width of 1600, 3 spans gives 533 (delta 133) and 4 gives 400 (delta 0). 5 gives 320
            // (delta 80), which is larger than 0, so the loop stops and the result is 4.
            // Candidates never go below the current count.
            int bestColumnWidth = ThemeUtils.getPreferredGridWidth(context) / spanCount;
            int bestSpanCount = spanCount;
            int currentBestSpanCountDelta = Integer.MAX_VALUE;
            int previousBestSpanCountDelta = Integer.MAX_VALUE;
            for (int loop = 0; loop < BESTSPANCOUNTDELTA_MAX; ++loop) {
                int newSpanCount = spanCount + loop;
                int currentColumnWidth = viewWidth / newSpanCount;
                int bestSpanCountDelta = Math.abs(currentColumnWidth - bestColumnWidth);
                if (bestSpanCountDelta < currentBestSpanCountDelta) {
                    bestSpanCount = newSpanCount;
                    currentBestSpanCountDelta = bestSpanCountDelta;
                } else {
                    // The loop stops as soon as the delta grows compared with the previous
                    // candidate, taking the earlier minimum as the answer.
                    if (bestSpanCountDelta > previousBestSpanCountDelta) {
                        break;
                    }
                }
                previousBestSpanCountDelta = bestSpanCountDelta;
            }
            spanCount = bestSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Runs after super so the view is attached, starting from the last span count that was
        // set.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // Recorded after super so computeSpanCount starts from the count the grid is using.
        this.spanCount = spanCount;
    }

    /**
     * An inner class so it can call the outer computeSpanCount with the outer spanCount.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself before recomputing so it runs only once. Releases
                // before Jelly Bean offer only the older removal method.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(spanCount));
        }
    }
}
