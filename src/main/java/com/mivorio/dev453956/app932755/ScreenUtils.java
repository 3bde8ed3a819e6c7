/*
 * Static helpers that read the theme and the display. Theme attributes become a resource id or a
 * colour value, and the screen's shorter side is given as the width grids size their columns for.
 */
package com.mivorio.dev453956.app932755;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Theme look-ups and screen sizes.
 */
public class ScreenUtils {

    /**
     * The resource a theme attribute refers to (such as the style R.attr.toolbar_theme names), or
     * 0 when the theme does not set it.
     */
    public static int resolveThemeRef(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references, so an attribute pointing at another attribute yields the final
        // resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The primary text colour of the theme style styleRef, as a colour value. A colour state list
     * gives its default colour.
     */
    public static TypedValue getThemeTypedValue(Context context, int styleRef) {
        // Only textColorPrimary is requested, so it sits at index 0 of the array.
        TypedArray a = context.obtainStyledAttributes(styleRef, new int[] { android.R.attr.textColorPrimary });
        TypedValue value = new TypedValue();
        value.type = TypedValue.TYPE_INT_COLOR_ARGB8;
        // 0 (fully transparent) when the style sets no primary text colour.
        value.data = a.getColor(0, 0);
        // Recycled only after the colour has been read from it.
        a.recycle();
        return value;
    }

    public static int getColorFromValue(TypedValue value) {
        return value.data;
    }

    /**
     * Grids refit their column count to the width on every screen (ColumnGridLayoutManager).
     */
    public static boolean isAutoFitEnabled(Context context) {
        return true;
    }

    /**
     * The screen's shorter side in pixels: the width a grid's given column count is meant for.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The minimum is the same in portrait and landscape: a 1080x1920 screen gives 1080 either
        // way.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
