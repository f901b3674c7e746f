/*
 * A Runnable that removes dialog 3 and shows dialog 2 on Audio604824 with only the item's title
 * and description, clearing the artist, album, year and shoutcast fields.
 */
package com.telderen.djfullbassnonstop2019;

final class Audio604824TrackInfoFallback implements Runnable {
	final Audio604824 audio;
	final AudioItem item;
	
	Audio604824TrackInfoFallback(Audio604824 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopRefreshAnimation();
		audio.refreshPlaylistView();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.startBlinking();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
