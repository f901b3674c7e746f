package com.telderen.djfullbassnonstop2019;

/**
 * The artist, album and year read from a track file's tags.
 */
class FileMetadata extends TrackDetails {
}
