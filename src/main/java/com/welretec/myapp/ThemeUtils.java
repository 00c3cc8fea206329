package com.welretec.myapp;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Reads colours and resources from themes, and picks text colours that read on a background.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the context theme's attribute points at, 0 if none. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    /** The colour the context theme's attribute holds, 0 if none. */
    public static int resolveColor(Context context, int attr) {
        return themeColor(context.getTheme(), attr);
    }

    /** The colour a theme (applied over the context's) draws its bar in: its colorPrimary. */
    public static int themeBase(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return themeColor(theme, R.attr.colorPrimary);
    }

    /** Black or white, whichever contrasts more with the colour. */
    public static int contrastColor(int color) {
        // Above this luminance black contrasts more than white.
        return ColorUtils.calculateLuminance(color) > 0.179 ? Color.BLACK : Color.WHITE;
    }

    /** The active colour dimmed halfway toward the base it is drawn on. */
    public static int inactiveContrastColor(int base, int active) {
        return ColorUtils.blendARGB(active, base, 0.5f);
    }

    private static int themeColor(Resources.Theme theme, int attr) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }
}
