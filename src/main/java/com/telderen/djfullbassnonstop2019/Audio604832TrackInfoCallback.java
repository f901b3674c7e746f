/*
 * Fills the activity's track-info fields once metadata for one item arrives, then swaps dialog 3
 * for dialog 2 and refreshes the playlist view.
 */
package com.telderen.djfullbassnonstop2019;

final class Audio604832TrackInfoCallback implements FileMetadataListener {
    final Audio604832 audio;
    final AudioItem item;

    Audio604832TrackInfoCallback(Audio604832 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onFileMetadata(FileMetadata fileMetadata) {
        audio.removeDialog(3);
        audio.stopRefreshAnimation();
        audio.trackInfoTitle = item.title;
        // Without metadata, artist, album and year become empty strings; title and description
        // always come from the item.
        if (fileMetadata != null) {
            audio.trackInfoArtist = fileMetadata.artist;
            audio.trackInfoAlbum = fileMetadata.album;
            audio.trackInfoYear = fileMetadata.year;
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
