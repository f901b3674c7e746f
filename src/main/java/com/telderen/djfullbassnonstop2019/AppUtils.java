package com.telderen.djfullbassnonstop2019;

import android.content.Context;

final class AppUtils {
    private AppUtils() {
    }

    /**
     * The app has one theme, so every screen uses theme index 0.
     */
    static int getThemeIndex(Context context) {
        return 0;
    }

    static String getAppTitle(Context context, int themeIndex) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
