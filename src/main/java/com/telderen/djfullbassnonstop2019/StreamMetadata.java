package com.telderen.djfullbassnonstop2019;

/**
 * What a track-info lookup found: a live stream's status and listener figures with its current
 * song, or a track's tags in the song title. empty() stands for "nothing found" and is compared
 * by identity.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    StreamMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String songTitle() {
        return songTitle;
    }
}
