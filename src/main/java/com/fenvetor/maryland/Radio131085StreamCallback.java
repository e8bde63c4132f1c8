/*
 * Callback for a stream metadata fetch tied to one AudioItem. A result is forwarded with that item
 * to the activity's showTrackInfo, while an error can only record the returned HTML in the
 * activity's lastBadHtml.
 */
package com.fenvetor.maryland;

final class Radio131085StreamCallback implements StreamMetadataTask.Callback {

    final Radio131085 radio;

    final AudioItem item;

    Radio131085StreamCallback(Radio131085 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml; any other error code is
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
