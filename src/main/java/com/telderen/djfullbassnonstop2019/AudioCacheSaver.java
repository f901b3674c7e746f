package com.telderen.djfullbassnonstop2019;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under the FILENAME extra to that index file. It is started as a
 * foreground service, so it shows a notification while it runs. Broadcasts SAVED, CANCELLED when
 * no map is registered under the name any more, or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the services that write an index file, on the channel AudioCacheService
     * creates.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_audio_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        if (cacheMap == null) {
            result = "CANCELLED";
        } else {
            try {
                cacheMap.save(this, filename);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.telderen.djfullbassnonstop2019.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telderen.djfullbassnonstop2019.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
