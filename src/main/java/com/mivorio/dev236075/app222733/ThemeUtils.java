/*
 * Reads values from a context's theme. resolveAttr returns a resource id. The colour helpers read
 * one attribute through obtainStyledAttributes, with a fallback colour. resolveTheme wraps a
 * context in another theme.
 */
package com.mivorio.dev236075.app222733;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes and colours from themes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that the theme attribute points at, or 0 when the theme does not set it.
     */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute yields
        // the final resource id; an unset attribute gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context resolveTheme(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int getPrimaryColor(Context context) {
        return getColor(context, android.support.v7.appcompat.R.attr.colorPrimary, 0);
    }

    static int getAccentColor(Context context, int defaultColor) {
        return getColor(context, android.support.v7.appcompat.R.attr.colorAccent, defaultColor);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, defaultColor);
        // The TypedArray is recycled once its single value has been read, so the array can be
        // reused.
        array.recycle();
        return color;
    }
}
