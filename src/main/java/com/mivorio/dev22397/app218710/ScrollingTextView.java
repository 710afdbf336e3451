/*
 * A TextView that always reports itself as focused and passes only focus gains, never losses, on
 * to TextView, so TextView's focus-dependent behaviour stays on even when the view does not really
 * hold focus.
 */
package com.mivorio.dev22397.app218710;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

// Custom TextView that always returns true for isFocused()
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Focus losses are swallowed here, so TextView only ever sees the view gaining focus.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    /**
     * Answers true whatever the real focus state is.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    /**
     * Only gaining window focus is passed on; losing window focus never reaches TextView.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindow) {
        if (hasWindow) super.onWindowFocusChanged(hasWindow);
    }
}
