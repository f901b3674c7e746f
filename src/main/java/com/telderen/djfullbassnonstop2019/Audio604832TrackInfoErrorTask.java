/*
 * Closes dialog 3 on the audio screen and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.telderen.djfullbassnonstop2019;

import android.widget.Toast;

final class Audio604832TrackInfoErrorTask implements Runnable {
    final Audio604832 audio;

    Audio604832TrackInfoErrorTask(Audio604832 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
