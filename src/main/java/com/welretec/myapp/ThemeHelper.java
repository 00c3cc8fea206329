package com.welretec.myapp;

import android.content.Context;

/**
 * The app's themes: it has one, index 0, whose default title is the app's name.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    public static int getThemeIndex(Context context) {
        return 0;
    }

    public static String getDefaultTitle(Context context, int themeIndex) {
        return context.getString(R.string.app_name);
    }
}
