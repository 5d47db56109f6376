/*
 * Resolves attributes against a context's theme, or a given theme, through a TypedValue or
 * TypedArray. getThemeAttributes and the two text colour getters work as a pair: the getters
 * consume the array it returns.
 */
package com.brameto.lagujikustikoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme and from theme overlays.
 */
final class ThemeUtils {
    /**
     * The order sets the indexes: 0 is read by getTextColor and 1 by getSecondaryTextColor.
     */
    private static final int[] TEXT_COLOR_ATTRS = {
            android.R.attr.textColorPrimary,
            android.R.attr.textColorSecondary
    };

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the current theme points at, or 0 when the theme lacks it.
     */
    static int getResourceAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute yields
        // the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static int getColorAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The return value is ignored; when the attribute does not resolve, data keeps its initial
        // 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The text colours of a theme; getTextColor and getSecondaryTextColor read and recycle them.
     */
    static TypedArray getThemeAttributes(Context context, int themeId) {
        // Each getter recycles the array, so every array from here must go to exactly one of them
        // and not be used afterwards.
        return context.obtainStyledAttributes(themeId, TEXT_COLOR_ATTRS);
    }

    /**
     * -1 when the theme has no primary text colour.
     */
    static int getTextColor(TypedArray attributes) {
        int color = attributes.getColor(0, -1);
        attributes.recycle();
        return color;
    }

    static int getSecondaryTextColor(TypedArray attributes, int defaultColor) {
        // defaultColor is returned when the theme has no secondary text colour.
        int color = attributes.getColor(1, defaultColor);
        attributes.recycle();
        return color;
    }
}
