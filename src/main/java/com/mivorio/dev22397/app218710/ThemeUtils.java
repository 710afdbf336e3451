package com.mivorio.dev22397.app218710;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import java.util.Locale;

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

    /** The resource that a theme attribute of the context's theme names, or 0 when it names none. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary text colour of a theme, such as a toolbar's, as "#AARRGGBB". */
    public static String resolveReference(Context context, int themeResId) {
        TypedArray values = new ContextThemeWrapper(context, themeResId).obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = values.getColor(0, Color.WHITE);
        values.recycle();
        return String.format(Locale.US, "#%08X", color);
    }

    /** The colour that a "#RRGGBB" or "#AARRGGBB" value gives. */
    public static int getColor(String value) {
        return Color.parseColor(value);
    }
}
