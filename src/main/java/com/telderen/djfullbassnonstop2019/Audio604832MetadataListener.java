/*
 * Hands the outcome of an online metadata lookup for one track back to the Audio604832 screen.
 * Found metadata is passed with the item to showTrackInfo, and a failed lookup may store the
 * returned html on the screen.
 */
package com.telderen.djfullbassnonstop2019;

final class Audio604832MetadataListener implements OnlineMetadataTask.Listener {
    final Audio604832 audio;
    final AudioItem item;

    Audio604832MetadataListener(Audio604832 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the html. Other errors leave lastBadHtml unchanged.
        if ((error == -3) || (error == -1))
            audio.lastBadHtml = html;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        audio.showTrackInfo(item, streamMetadata);
    }
}
