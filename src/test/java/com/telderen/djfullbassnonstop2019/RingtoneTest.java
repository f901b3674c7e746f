/*
 * Tests the screen's context-menu actions that copy a track to external storage and make it the
 * default ringtone, notification or alarm sound, along with its two share actions. choose() fakes
 * a menu item: its group picks the action (1 ringtone, 2 notification, 3 alarm, 4 share) and its
 * id the track index, then host.run() completes the work. Storage permission and the
 * write-settings app op are set through Robolectric shadows before choosing. Results are checked
 * through RingtoneManager defaults and MediaStore rows.
 */
package com.telderen.djfullbassnonstop2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private Audio604832 screen;

    @Before
    public void startScreen() {
        // Reports external storage as mounted for every case, since the copies go to the public
        // sound folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        screen = Robolectric.buildActivity(Audio604832.class).setup().get();
        host.run();
    }

    /**
     * The item id stands for the track index, and the group id for the action to run.
     */
    private void choose(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package. ERRORED makes the check fail.
     */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                              allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setsABundledTrackAsEachKindOfSound() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // The three arrays are indexed in step: entry i gives the sound type, its public folder
        // and its MediaStore flag column.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { "is_ringtone", "is_notification", "is_alarm" };

        for (int i = 0; i < 3; ++i) {
            // Group i+1 with track i, so track1.wav becomes the ringtone, track2.wav the
            // notification and track3.wav the alarm.
            choose(i + 1, i);
            String name = "track" + (i + 1) + ".wav";
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // Reads the file path and the kind's flag from the MediaStore row behind the new
            // default, and opens the bundled asset for comparison.
            try (Cursor entry = app.getContentResolver().query(sound, new String[] { "_data", flags[i] }, null, null, null);
                 InputStream asset = app.getAssets().open("Audio604832/playlist_1044436_911592_604832/" + name)) {
                assertTrue(entry.moveToFirst());
                File file = new File(entry.getString(0));
                // The copy must sit directly in the public folder for its kind, be flagged 1, and
                // match the asset byte for byte.
                assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), file.getParentFile());
                assertEquals(1, entry.getInt(1));
                assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
            }
        }
    }

    @Test
    public void refusedPermissionsSetNothing() {
        shadowOf(app).grantPermissions(STORAGE);
        allowWriteSettings(false);
        // Asks for track 0 as the alarm while write settings is refused. The positive button of
        // the dialog that follows must launch the system screen for that permission, and the test
        // then returns with request code 50, cancelled.
        choose(3, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        screen.onActivityResult(50, Activity.RESULT_CANCELED, null);
        // a later return from the settings screen finds no pending request
        allowWriteSettings(true);
        screen.onActivityResult(50, Activity.RESULT_OK, null);

        shadowOf(app).denyPermissions(STORAGE);
        choose(2, 0);
        // Reports storage permission as denied for request code 2, which follows the notification
        // request.
        screen.onRequestPermissionsResult(2, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
        host.run();

        // Neither refused request may change a default.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void unsettableTracksLeaveTheDefaultAlone() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // Binding to port 0 takes a free port. Closing the socket leaves nothing listening there,
        // so a connection to it is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Counts the ERROR broadcasts of the ringtone service, one per failed copy.
        List<String> replies = new ArrayList<>();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, new IntentFilter("com.telderen.djfullbassnonstop2019.SetRingtoneService.ERROR"));
        // Three tracks: a live URL, an asset name with no file behind it, and a stream on the
        // closed port. Setting the playlist and sending PLAYLIST_LOADED puts them into the
        // screen's list.
        Audio604832_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("Audio604832", "Audio604832/other")
            .setResources(new String[] { "http://radio.invalid/live", "gone.wav", "http://127.0.0.1:" + closedPort + "/song.mp3" },
                          new String[] { "Radio", "Gone", "Song" }, new String[] { "", "", "" }, new String[] { "live", "asset", "stream" }).build());
        broadcasts.sendBroadcast(new Intent("com.telderen.djfullbassnonstop2019.Audio604832.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        // Local broadcasts go out on the main looper, so idling it delivers PLAYLIST_LOADED before
        // the first choice.
        shadowOf(Looper.getMainLooper()).idle();

        choose(2, 0);
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
        // With no phone type, a ringtone request is refused with a toast and sends no ERROR
        // broadcast.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 1);
        assertEquals("A ringtone can't be set on a device without phone service", ShadowToast.getTextOfLatestToast());
        // The missing asset gives the first ERROR, and the refused stream download gives the
        // second.
        choose(2, 1);
        assertEquals(1, replies.size());
        choose(3, 2);
        assertEquals(2, replies.size());

        // No failure may leave a default or a MediaStore row behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        try (Cursor sounds = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, sounds.getCount());
        }
    }

    @Test
    public void bothSharesSendTheTrackText() {
        // Group 4 shares track index 1. The options menu share instead uses "Warm Up", the first
        // track, as the test expects.
        choose(4, 1);
        assertEquals("Listening to Bass Line", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Warm Up", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
