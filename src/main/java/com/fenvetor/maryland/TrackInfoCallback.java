package com.fenvetor.maryland;

/**
 * Receives the tags of a file; info is null when they could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
