/*
 * Shows dialog 2 with only what the item itself carries. Title and description come from the item,
 * and artist, album, year and Shoutcast are set to empty strings. Unlike the file metadata
 * callback, this refreshes the playlist view before setting the fields.
 */
package com.telderen.djfullbassnonstop2019;

final class Audio604832TrackInfoFallback implements Runnable {
    final Audio604832 audio;
    final AudioItem item;

    Audio604832TrackInfoFallback(Audio604832 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, as on the other track info paths.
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
