package com.telderen.djfullbassnonstop2019;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The audio cache's settings: offline use and downloading are on unless turned off in the default
 * shared preferences, and the downloaded files live in a folder on external storage, which must be
 * mounted. AudioCacheService hands over the context in its onCreate.
 */
final class CacheSettings {
    private static Context context;

    private CacheSettings() {
    }

    static void init(Context context) {
        CacheSettings.context = context.getApplicationContext();
    }

    static boolean isOfflineEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("audio_cache_offline", true);
    }

    static boolean isDownloadEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("audio_cache_download", true);
    }

    static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static File getFolder() {
        return new File(context.getExternalFilesDir(null), "audio");
    }
}
