/*
 * Adds spacing and a divider line between RecyclerView items, for vertical or horizontal lists.
 * Each item's view holder decides whether it gets a divider by implementing DividerFilter; other
 * holders fall back to a shared default. getItemOffsets reserves the gap ahead of each divided
 * item, plus extra edge space at the first content item and the last item. onDraw then paints the
 * divider into the reserved gap just before each divided child.
 */
package com.mivorio.dev22397.app218710;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Taken from the theme's listDivider attribute; its intrinsic height or width sets the
     * divider's thickness.
     */
    private Drawable divider;
    private int orientation;
    /**
     * When true, position 0 is treated as a leading item, so the front edge offset goes to
     * position 1 instead.
     */
    private boolean leadingSpace;
    /**
     * Used for holders that do not implement DividerFilter; it is never assigned in this class, so
     * it stays false.
     */
    private boolean defaultDivide;
    private int basePadding;
    /**
     * Front or back space at the list's edges; it starts equal to basePadding.
     */
    private int edgeOffset;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Index 0 of the returned array is listDivider, the only attribute requested; recycle
        // hands the array back once the drawable has been read.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL)
            throw new IllegalArgumentException("invalid orientation");
        this.orientation = orientation;
        leadingSpace = true;
        basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeOffset = basePadding;
    }

    /**
     * A DividerFilter holder decides for itself; any other holder gets defaultDivide.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividerFilter) {
            return ((DividerFilter)holder).shouldDivide();
        } else {
            return defaultDivide;
        }
    }

    public interface DividerFilter {
        boolean shouldDivide();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int front = 0;
        int back = 0;
        int position = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();

        // The first content item gets front space and the last item gets back space. Because this
        // is an else-if, an item that is both gets only front space. For example, with
        // leadingSpace true and 2 items, position 1 gets front and no back.
        if (position == (leadingSpace ? 1 : 0)) {
            front = edgeOffset;
        } else if (position == (parent.getAdapter().getItemCount() - 1)) {
            back = edgeOffset;
        }

        // Position 0 never gets a divider offset.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // The leading gap stacks the divider, the base padding and any front edge offset.
                // For example, a 2 px divider with 16 px padding and edgeOffset gives 2 + 16 + 16
                // = 34 on the first content item.
                outRect.set(0, divider.getIntrinsicHeight() + basePadding + front, 0, back);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + basePadding + front, 0, back, 0);
            }
        } else {
            // Items without a divider keep only the edge spacing, which is zero for middle items.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, front, 0, back);
            } else {
                outRect.set(front, 0, back, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();

            // Starts at child index 1, so the first attached child gets no divider, whatever its
            // adapter position.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Ends the divider at the child's leading edge outside its margin, shifted by
                    // the rounded translation so it follows animated items. For example, top 100,
                    // margin 0 and translationY 0.6 give (int)(1.1) = 1, so bottom = 101 and top =
                    // 99 for a 2 px divider.
                    final int bottom = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    final int top = bottom - dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            // Horizontal dividers span the parent's full height inside its padding.
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The right edge is found the same way as the vertical bottom edge.
                    final int right = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    // The divider fills the space just left of the child, which getItemOffsets
                    // reserved.
                    final int left = right - dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
