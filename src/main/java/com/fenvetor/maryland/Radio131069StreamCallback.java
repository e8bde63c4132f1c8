/*
 * Relays stream metadata for one fixed item to Radio131069.showTrackInfo, and keeps the error
 * message of selected failures in lastBadHtml.
 */
package com.fenvetor.maryland;

final class Radio131069StreamCallback implements StreamMetadataTask.Callback {
    final Radio131069 radio;
    final AudioItem item;

    Radio131069StreamCallback(Radio131069 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) { radio.showTrackInfo(item, trackInfo); }

    /**
     * Only error codes -3 and -1 record the message. Every other code is ignored here.
     */
    @Override
    public final void onError(String message, int error) {
        // For example, an error code of -2 falls out of the switch and leaves lastBadHtml
        // unchanged.
        switch(error) {
            case -3:
            case -1:
                radio.lastBadHtml = message;
                break;
        }
    }
}
