package com.mivorio.dev22397.app218710;

/**
 * The styleables that the view classes read, from the declare-styleables in res/values/attrs.xml.
 */
public final class AppStyles {
    public static final class StyleableAttributes {
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
