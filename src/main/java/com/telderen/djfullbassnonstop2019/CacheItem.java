package com.telderen.djfullbassnonstop2019;

/**
 * One entry of the audio cache: whether its file is downloaded (keep), the file's name in the
 * cache folder (path), its state, and a value that the screen's restart sets to 0.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public boolean keep;
    public String path;
    public CacheState state = CacheState.NONE;
    public int value;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
