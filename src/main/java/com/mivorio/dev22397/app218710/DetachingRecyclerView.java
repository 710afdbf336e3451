/*
 * Drops its adapter whenever it leaves the window, after RecyclerView's own detach work has run.
 */
package com.mivorio.dev22397.app218710;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A {@code RecyclerView} that detaches its current adapter in {@link #onDetachedFromWindow()}.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the item views currently shown.
        swapAdapter(null, true);
    }
}
