/*
 * Callback for a StreamMetadataTask started for one item: a result goes to
 * Radio131070.showTrackInfo with that item, and an error with code -3 or -1 stores its text.
 */
package com.fenvetor.maryland;

final class Radio131070StreamCallback implements StreamMetadataTask.Callback {
    final Radio131070 radio;
    final AudioItem item;

    Radio131070StreamCallback(Radio131070 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 track) {
        radio.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String shoutcastTitle, int errorCode) {
        // Only codes -3 and -1 record the title; any other error code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = shoutcastTitle;
        }
    }
}
