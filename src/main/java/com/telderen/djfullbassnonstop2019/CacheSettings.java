package com.telderen.djfullbassnonstop2019;

/**
 * SKELETON - to be completed.
 */
final class CacheSettings {
    static boolean isOfflineEnabled() { return true; }
    static boolean isDownloadEnabled() { return true; }
    static boolean isStorageReady() { return true; }
}
