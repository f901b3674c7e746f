package com.telderen.djfullbassnonstop2019;

/**
 * SKELETON - to be completed.
 */
public class AudioCacheMap {
    public interface OnDeleteListener {
        void onDeleted(String filename, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    OnDeleteListener deleteListener;
    CacheTask.ItemStatusListener statusListener;

    AudioCacheMap(OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    void merge(AudioCacheMap other) {}
    boolean hasItem(String key) { return false; }
    CacheItem getItem(String key) { return CacheItem.empty(); }
    CacheItem.CacheState getState(String key) { return CacheItem.CacheState.NONE; }
    void setState(String key, CacheItem.CacheState state) {}
    boolean isDownloaded(String key) { return false; }
    void setDownloaded(String key, boolean downloaded) {}
    String getPath(String key) { return ""; }
    String getFolder() { return ""; }
    String getFilename(String key) { return ""; }
    void setFilename(String key, String filename) {}
    void setItemValue(String key, int value) {}
}
