/*
 * RelativeLayout that covers the system-window inset bands along its edges with a scrim drawable.
 * Insets arrive through fitSystemWindows, which saves them and turns drawing on when a drawable is
 * present. draw then paints four strips above the children. The drawable is read from a styled
 * attribute and is linked to the view only while it is attached.
 */
package com.mivorio.dev22397.app218710;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that draws a scrim over the window's system decor (e.g. status bar and
 * navigation bar, which may be at the bottom or right side of the screen).
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrimDrawable;
    private InsetsCallback insetsCallback;

    private Rect systemInsets;
    private Rect scrimBounds = new Rect();

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads index 0 of the styleable set shared with the frame-layout variant; drawing is
        // turned off until fitSystemWindows supplies insets.
        TypedArray a = context.obtainStyledAttributes(attrs, AppStyles.StyleableAttributes.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(0);
        a.recycle();

        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing the children first puts the scrim above them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (systemInsets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // The scroll offset is added so the strips stay on the visible edges; the saved count
            // restores the canvas after the strips are drawn.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, systemInsets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - systemInsets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - systemInsets.right, systemInsets.top, width, height - systemInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The Rect is copied, so the stored insets do not follow changes to the caller's object.
        // super is not called, so no padding is applied, and returning true marks the insets
        // consumed.
        this.systemInsets = new Rect(insets);
        setWillNotDraw(!(scrimDrawable != null));
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers the view as the drawable's callback so the drawable can request redraws; the
        // link is cleared when the view detaches.
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Stores the given insets callback.
     *
     * @param insetsCallback The callback to store.
     */
    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {


    }
}
