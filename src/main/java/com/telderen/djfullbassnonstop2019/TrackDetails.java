package com.telderen.djfullbassnonstop2019;

/**
 * SKELETON - to be completed.
 */
class TrackDetails {
    String artist = "";
    String album = "";
    String year = "";
}
