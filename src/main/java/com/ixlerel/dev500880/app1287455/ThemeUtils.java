/*
 * Static helpers that read the context's configuration, display metrics and theme attributes, and
 * derive contrast and blend colours from packed ARGB ints.
 */
package com.ixlerel.dev500880.app1287455;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads the theme's colours and sizes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** Grids adapt their column count to the width on screens of 600dp and more. */
    static boolean useAdaptiveColumns(Context context) {
        // The smallest width is the same in both orientations, so the answer does not change on
        // rotation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Grid width, in pixels, that a grid's initial span count is meant for (a phone's 360dp). */
    static int getPreferredGridWidth(Context context) {
        // For example, density 2.0 gives 720 px and density 1.5 gives 540 px.
        return Math.round(360 * context.getResources().getDisplayMetrics().density);
    }

    /** The resource id the theme attribute points at, or 0 when absent. */
    static int getAttrResourceId(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so a reference keeps its resource id in data; an absent attribute
        // or a literal value such as an inline colour gives 0.
        if (context.getTheme().resolveAttribute(attrResId, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** colorPrimary of the given theme, falling back to the context's theme. */
    static int getPrimaryColor(Context context, int themeResId) {
        // Reads colorPrimary from the given style resource; when that style does not set it, the
        // context's current theme supplies it.
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {R.attr.colorPrimary});
        try {
            return a.hasValue(0) ? a.getColor(0, Color.BLACK) : getAttrColor(context, R.attr.colorPrimary);
        } finally {
            // The return value is computed before this finally block recycles the array.
            a.recycle();
        }
    }

    /** Black or white, whichever reads better on the background. */
    static int getForegroundColor(int backgroundColor) {
        // Weighted brightness from 0 to 1, alpha ignored: pure red gives 0.299 and white; yellow
        // (255,255,0) gives 0.886 and black; mid grey 128 gives 0.502 and black.
        double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
                + 0.114 * Color.blue(backgroundColor)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The two colours mixed half and half. */
    static int blendColors(int color1, int color2) {
        // Each channel, alpha included, is averaged with integer division, so opaque black and
        // white give 127 per colour channel (0xFF7F7F7F).
        return Color.argb((Color.alpha(color1) + Color.alpha(color2)) / 2,
                (Color.red(color1) + Color.red(color2)) / 2,
                (Color.green(color1) + Color.green(color2)) / 2,
                (Color.blue(color1) + Color.blue(color2)) / 2);
    }

    static int getAttrColor(Context context, int attrResId) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attrResId});
        try {
            // Black when the theme leaves the attribute unset.
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }
}
