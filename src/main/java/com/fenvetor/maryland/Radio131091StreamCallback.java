/*
 * Bound to one activity and one item. onTrackInfo hands the metadata and that item to
 * showTrackInfo, and onError may overwrite lastBadHtml with the HTML it receives.
 */
package com.fenvetor.maryland;

/**
 * Receives stream metadata for one item. A result is passed on, and some errors keep the returned
 * HTML.
 */
final class Radio131091StreamCallback implements StreamMetadataTask.Callback {
    final Radio131091 radio;
    final AudioItem item;

    Radio131091StreamCallback(Radio131091 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        radio.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 store the HTML. Other codes are dropped.
        if (errorCode == -3 || errorCode == -1) {
            // Overwrites any page kept from an earlier error.
            radio.lastBadHtml = html;
        }
    }
}
