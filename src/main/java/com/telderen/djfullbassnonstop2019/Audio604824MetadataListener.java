/*
 * Passes online stream metadata for one playlist item to Audio604824 for display, and on some
 * errors stores the returned HTML in its lastBadHtml.
 */
package com.telderen.djfullbassnonstop2019;

final class Audio604824MetadataListener implements OnlineMetadataTask.Listener {
	final Audio604824 audio;
	final AudioItem item;
	
	Audio604824MetadataListener(Audio604824 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String html, int errorType) {
		switch (errorType) {
		// Any other error type is ignored.
		case -1:
		case -3: {
			audio.lastBadHtml = html;
			break;
		}
		}
	}
}
