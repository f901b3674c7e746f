/*
 * A Runnable that removes dialog 3 on Audio604824 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.telderen.djfullbassnonstop2019;

import android.widget.Toast;

final class Audio604824TrackInfoErrorTask implements Runnable {
	final Audio604824 audio;
	
	Audio604824TrackInfoErrorTask(Audio604824 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
