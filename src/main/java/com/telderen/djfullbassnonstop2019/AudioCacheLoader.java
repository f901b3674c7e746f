package com.telderen.djfullbassnonstop2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the index file named by the FILENAME extra into a new cache map and registers it under
 * that name with AudioCacheService.putCacheMap. Broadcasts LOADED, FILE_NOT_FOUND or ERROR, each
 * with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telderen.djfullbassnonstop2019.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.telderen.djfullbassnonstop2019.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telderen.djfullbassnonstop2019.extra.FILENAME", filename);
        broadcast.putExtra("com.telderen.djfullbassnonstop2019.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.telderen.djfullbassnonstop2019.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
