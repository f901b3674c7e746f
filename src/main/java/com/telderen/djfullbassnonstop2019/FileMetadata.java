package com.telderen.djfullbassnonstop2019;

/**
 * SKELETON - to be completed.
 */
class FileMetadata extends TrackDetails {
}
