package com.telderen.djfullbassnonstop2019;

/**
 * SKELETON - to be completed.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public boolean keep;
    public String path;
    public CacheState state = CacheState.NONE;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
