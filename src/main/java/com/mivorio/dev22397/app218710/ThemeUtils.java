package com.mivorio.dev22397.app218710;

import android.content.Context;

/**
 * Theme values read from resources.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Whether grids widen their column count to fit the screen. */
    public static boolean usesAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /** The width, in pixels, that a grid's columns share at its base column count. */
    public static int getBaseWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.column_base_width);
    }
}
