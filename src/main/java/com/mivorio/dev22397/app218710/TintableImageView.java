/*
 * An ImageView that tints its image with a ColorStateList read from attribute index 0 at
 * construction. The tint is applied as a colour filter using tintMode, which defaults to SRC_IN. A
 * stateful list is re-applied whenever the view's drawable state changes. setTintList swaps both
 * the list and the mode at run time.
 */
package com.mivorio.dev22397.app218710;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        loadTintAttributes(context, attrs, defStyle);
    }

    // Load the tint to apply to the image
    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (context != null) {
            try {
                // A resource reference is resolved through AppCompatResources; otherwise a direct
                // colour is read. If a referenced resource is missing, NotFoundException skips the
                // tint and leaves the image untinted.
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, AppStyles.StyleableAttributes.TintableImageView,
                        defStyle, 0);

                int tintId = a.getResourceId(0, 0);
                if (tintId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, tintId);
                } else {
                    tintList = a.getColorStateList(0);
                }

                a.recycle();

                // Apply the tint, if there was one
                applyTint();
            } catch (Resources.NotFoundException e) {
                // Ignore tint error - the image just isn't tinted
            }
        }
    }

    // Set the tintable image's tint colour
    public final void setTintList(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tintList = tint;
        this.tintMode = tintMode;

        if (tintList != null) {
            // The colour is picked for the current drawable state, with 0 when no state matches. A
            // null list clears any filter instead.
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    private void applyTint() {
        // Does nothing without a list, so an existing colour filter is not cleared.
        if (tintList != null) {
            int tint = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(tint, tintMode);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list can change colour, so a plain colour is not re-applied on every
        // state change.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
