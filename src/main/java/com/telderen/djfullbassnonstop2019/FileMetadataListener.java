package com.telderen.djfullbassnonstop2019;

/**
 * Receives a track file's tags, or null when they could not be read.
 */
interface FileMetadataListener {
    void onFileMetadata(FileMetadata metadata);
}
