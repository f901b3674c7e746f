package com.telderen.djfullbassnonstop2019;

/**
 * A part of the audio cache whose items change state.
 */
public interface CacheTask {
    interface ItemStatusListener {
        void onStatusChanged(String path, CacheItem.CacheState status);
    }
}
