package com.telderen.djfullbassnonstop2019;

/**
 * Receives a track's details, or null when there are none.
 */
interface TrackDetailsListener {
    void onTrackDetails(TrackDetails details);
}
