package com.telderen.djfullbassnonstop2019;

/**
 * A track's artist, album and year, each empty when unknown.
 */
class TrackDetails {
    String artist = "";
    String album = "";
    String year = "";
}
