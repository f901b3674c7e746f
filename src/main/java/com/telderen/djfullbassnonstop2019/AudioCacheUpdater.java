package com.telderen.djfullbassnonstop2019;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for another index file than the current one (AUDIO_CACHE_FILENAME): the
 * item KEY, stored at PATH, is marked downloaded in that file's map, the one registered under the
 * name or else the one read from the file (a new one when there is no file), which is then
 * written back. It is started as a foreground service. Broadcasts SAVED or ERROR with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT echoed.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.telderen.djfullbassnonstop2019.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.KEY");
            String path = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.PATH");
            String result = "SAVED";
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    try {
                        cacheMap = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        cacheMap = new AudioCacheMap(null);
                    }
                }
                cacheMap.setFilename(key, new File(path).getName());
                cacheMap.setDownloaded(key, true);
                cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                cacheMap.save(this, filename);
            } catch (IOException e) {
                result = "ERROR";
            }
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.telderen.djfullbassnonstop2019.extra.AUTOPLAY_INTENT");
            Intent broadcast = new Intent("com.telderen.djfullbassnonstop2019.AudioCacheUpdater.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.telderen.djfullbassnonstop2019.extra.KEY", key);
            broadcast.putExtra("com.telderen.djfullbassnonstop2019.extra.PATH", path);
            broadcast.putExtra("com.telderen.djfullbassnonstop2019.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.telderen.djfullbassnonstop2019.extra.AUTOPLAY", false));
            broadcast.putExtra("com.telderen.djfullbassnonstop2019.extra.AUTOPLAY_INTENT", autoplayIntent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }
}
