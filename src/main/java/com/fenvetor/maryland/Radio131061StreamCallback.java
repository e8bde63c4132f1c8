/*
 * Receives a StreamMetadataTask result for one AudioItem. Successful stream info goes to the
 * screen's showTrackInfo together with that captured item, which does all the field and dialog
 * work. Errors only update lastBadHtml.
 */
package com.fenvetor.maryland;

final class Radio131061StreamCallback implements StreamMetadataTask.Callback {
    final Radio131061 radio;
    final AudioItem item;

    Radio131061StreamCallback(Radio131061 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 streamInfo) {
        radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 keep the response in lastBadHtml. Any other status leaves the
        // earlier value.
        if (status == -3 || status == -1) {
            radio.lastBadHtml = html;
        }
    }
}
