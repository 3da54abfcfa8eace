/*
 * Each lookup asks the context's theme for one attribute through a one-entry TypedArray, reads
 * entry 0 with a fallback, and then recycles the array. Both colour getters go through readColor
 * and differ only in the fallback used when the theme lacks the attribute.
 */
package com.torravex.iamyoustraykids.musickpop;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a context's theme.
 */
public class ThemeAttributes {

    /**
     * The fallback is 0, so a missing attribute reads as a fully transparent colour.
     */
    public static int resolveColor(Context context, int attr) {
        return readColor(context, attr, 0);
    }

    /**
     * The resource the theme's attribute refers to, or 0 when the theme lacks it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * The wrapper layers the given theme over the context, for lookups that use a theme other than
     * the context's own.
     */
    public static Context getThemeContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryColor(Context context) {
        return resolveColor(context, android.R.attr.colorPrimary);
    }

    public static int getAccentColor(Context context, int fallback) {
        return readColor(context, android.R.attr.colorAccent, fallback);
    }

    /**
     * The TypedArray is recycled right after the read because it comes from a shared pool.
     */
    private static int readColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
