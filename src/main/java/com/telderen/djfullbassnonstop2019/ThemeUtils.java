/*
 * Static helpers that turn theme attributes into resource ids or colors, and that build a
 * standalone theme from a style resource so its text colors can be read.
 */
package com.telderen.djfullbassnonstop2019;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that the current theme gives the attribute, or 0.
     */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so for an attribute that points to a resource, data holds that
        // resource's id rather than the value behind it.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Here references are followed to the final value; an attribute the theme lacks gives -1,
        // which as ARGB is also opaque white.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : -1;
    }

    static Resources.Theme loadTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeRes, true);
        return theme;
    }

    static int getPrimaryTextColor(Resources.Theme theme) {
        return getTextColor(theme, android.R.attr.textColorPrimary, -1);
    }

    static int getSecondaryTextColor(Resources.Theme theme, int defaultColor) {
        return getTextColor(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getTextColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray array = theme.obtainStyledAttributes(new int[] { attr });
        int color = array.getColor(0, defaultColor);
        // The color is read before the recycle because a recycled TypedArray must not be used
        // again.
        array.recycle();
        return color;
    }
}
