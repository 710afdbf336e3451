/*
 * A LinearLayout that reads an animation duration from its styled attributes and loads a fade
 * animation when it is built. hideListener sets the panel to GONE once an animation it is attached
 * to finishes. SavedState carries a visibility value through a Parcel so it can be saved and
 * restored.
 */
package com.mivorio.dev22397.app218710;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A subclass of LinearLayout that supports panel-sliding behavior.
 */
public class SlidingPanel extends LinearLayout {

    /**
     * Falls back to 300 ms when the layout leaves the attribute unset.
     */
    private int duration = 300;
    private boolean visible = false;
    private Animation fadeAnimation = null;

    /**
     * Hiding in onAnimationEnd rather than onAnimationStart lets the animation play out while the
     * panel is still visible.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(final Animation animation) {
            setVisibility(View.GONE);
        }
        @Override
        public final void onAnimationStart(final Animation animation) {}
        @Override
        public final void onAnimationRepeat(final Animation animation) {}
    };

    public SlidingPanel(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Load the custom attributes
        final TypedArray ta = context.obtainStyledAttributes(attrs, AppStyles.StyleableAttributes.SlidingPanel, 0, 0);
        // Index 0 of the SlidingPanel styleable is the duration; 300 is used if it is absent.
        final int duration = ta.getInt(0, 300);
        ta.recycle();

        this.duration = duration;
        // Requires a Context, which is why it is loaded here and not in a field initializer.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * The superclass state is written first and the visibility int after it; the Parcel
     * constructor must read them in the same order.
     */
    static class SavedState extends BaseSavedState {
        int savedVisibility;

        private SavedState(final Parcel in) {
            super(in);
            // Reading order mirrors writeToParcel; reordering either side would misread the
            // parcel.
            savedVisibility = in.readInt();
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedVisibility);
        }

        /**
         * Parcelable needs this public static CREATOR to rebuild SavedState instances from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public final SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
    }
}
