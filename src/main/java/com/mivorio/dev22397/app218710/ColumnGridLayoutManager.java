/*
 * Grid layout manager that, when ThemeUtils.usesAdaptiveColumns is true, raises the requested span
 * count so each column's width comes close to a target taken from the theme's base width. The
 * count passed to setSpanCount is kept as the base in the spanCount field. The adjusted count goes
 * straight to GridLayoutManager, so the base is never overwritten. If the view has no width yet, a
 * one-shot global layout listener recomputes the count after layout.
 */
package com.mivorio.dev22397.app218710;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so this manager does not keep a detached view alive. While it is empty,
     * computeSpanCount returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the base count when no view is attached or the view has no width yet. Otherwise,
     * with adaptive columns on, it tries the base count up to the base plus eight and keeps the
     * best match.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // Bail if RecyclerView has not yet been laid out - listen for once it has been
            final ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (ThemeUtils.usesAdaptiveColumns(context)) {
            int availableSpace = recyclerView.getWidth();
            // The target column width is the theme's base width split over the base count; for
            // example, a base width of 800 with spanCount 2 gives 400.
            int targetWidth = ThemeUtils.getBaseWidth(context) / spanCount;

            int minDifference = Integer.MAX_VALUE;
            int newSpanCount = spanCount;
            int lastDifference = Integer.MAX_VALUE;

            // Pick the span count whose column width comes closest to the target width,
            // stopping once the difference starts growing again
            for (int i = 0; i < 9; i++) {
                int candidate = spanCount + i;
                // With width 1000, target 400 and base 2: candidate 2 gives 500 (difference 100),
                // candidate 3 gives 333 (difference 67, new best), and candidate 4 gives 250
                // (difference 150, larger than 67), so the loop stops and 3 is returned.
                int difference = Math.abs(availableSpace / candidate - targetWidth);

                if (difference < minDifference) {
                    newSpanCount = candidate;
                    minDifference = difference;
                } else if (difference > lastDifference) {
                    break;
                }

                lastDifference = difference;
            }
            return newSpanCount;
        } else {
            recyclerView.getWidth();
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        // The result bypasses this class's setSpanCount, so the base count stays as it was set.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // An empty reference makes later computations fall back to the base count until the next
        // attach.
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    protected int spanCount;

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Added each time a computation finds a zero width; it recomputes once layout has given the
     * view a size.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // Removed before setSpanCount so the layout it triggers does not call this listener
            // again.
            View view = recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < 16) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
