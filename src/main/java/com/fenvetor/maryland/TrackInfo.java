/*
 * Copies four tags out of a MediaMetadataRetriever when constructed, so the retriever can be
 * released right after, as UrlInfoTask does. The retriever must already have a data source.
 */
package com.fenvetor.maryland;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one audio file. A field is null where the file has no such tag.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
