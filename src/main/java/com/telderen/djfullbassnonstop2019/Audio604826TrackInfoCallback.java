/*
 * Handles fetched track details for one item on Audio604826: it removes dialog 3, stops the
 * refresh animation, fills the trackInfo fields, refreshes the playlist view and shows dialog 2.
 */
package com.telderen.djfullbassnonstop2019;

final class Audio604826TrackInfoCallback implements TrackDetailsListener {
	final Audio604826 audio;
	final AudioItem item;
	
	Audio604826TrackInfoCallback(Audio604826 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(final TrackDetails metadata) {
		audio.removeDialog(3);
		audio.stopRefreshAnimation();
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.startBlinking();
		audio.showingTrackInfo = true;
		audio.refreshPlaylistView();
		audio.showDialog(2);
	}
}
