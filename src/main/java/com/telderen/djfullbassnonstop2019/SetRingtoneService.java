package com.telderen.djfullbassnonstop2019;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes one track the default ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4, as
 * RingtoneManager numbers them): adds it to the MediaStore as that kind of sound, copies it into
 * the matching public folder and sets it as the default. Broadcasts RINGTONE_SET, or ERROR when a
 * step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.telderen.djfullbassnonstop2019.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "ERROR";

        try {
            Uri uri = saveSound(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = PREFIX + "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // the ERROR broadcast below tells the screen
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /**
     * Adds the track to the MediaStore and copies it into the public Ringtones, Notifications or
     * Alarms folder under its own file name. A bundled track is read from the playlist's asset
     * folder, any other from its URL.
     */
    private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                         : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                         : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // The track is opened first: one that can't be read leaves no sound behind
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.url) : new URL(item.url).openStream()) {
            Uri uri;
            OutputStream out;

            // Since Android Q the MediaStore names the file in the public folder and opens it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = resolver.openOutputStream(uri);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = new FileOutputStream(file);
            }

            try (OutputStream copy = out) {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    copy.write(buffer, 0, count);
                }
            }
            return uri;
        }
    }
}
