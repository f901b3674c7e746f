package com.telderen.djfullbassnonstop2019;

/**
 * SKELETON - to be completed.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String songTitle() {
        return songTitle;
    }
}
