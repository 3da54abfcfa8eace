package com.torravex.iamyoustraykids.musickpop;

import android.content.Context;

/**
 * The app's label and theme accent colour.
 */
public class AppInfo {

    public static int getAccentColor(Context context) {
        return ThemeAttributes.resolveColor(context, android.R.attr.colorAccent);
    }

    /**
     * The app's label; the colour argument plays no part in it.
     */
    public static String getAppName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
