/*
 * Forwards StreamMetadataTask results for the bound AudioItem to Radio131098.showTrackInfo. After
 * a failure the task calls onError and then onTrackInfo with null, so showTrackInfo sees null too.
 */
package com.fenvetor.maryland;

final class Radio131098StreamCallback implements StreamMetadataTask.Callback {
    final Radio131098 radio;
    final AudioItem item;

    Radio131098StreamCallback(Radio131098 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Codes -3 and -1 keep the text in lastBadHtml. Code -2 and any other code are ignored.
        switch (i) {
            case -3:
            case -1:
                radio.lastBadHtml = str;
                return;
            // -2 is a failed request, an IO error or a timeout.
            case -2:
                return;
            default:
        }
    }
}
