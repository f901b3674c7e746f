package com.telderen.djfullbassnonstop2019;

interface FileMetadataListener {
    void onFileMetadata(FileMetadata metadata);
}
