package com.telderen.djfullbassnonstop2019;

interface TrackDetailsListener {
    void onTrackDetails(TrackDetails details);
}
