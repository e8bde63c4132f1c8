/*
 * Passes a stream metadata lookup back to the Radio131077 activity for one item. Success is handed
 * to showTrackInfo, and a failure may keep the returned text in lastBadHtml.
 */
package com.fenvetor.maryland;

final class Radio131077StreamCallback implements StreamMetadataTask.Callback {
    final Radio131077 radio;
    /**
     * Set once at construction, so a result that arrives later still refers to the item that was
     * requested.
     */
    final AudioItem item;

    Radio131077StreamCallback(Radio131077 radio131077, AudioItem audioItem) {
        this.radio = radio131077;
        this.item = audioItem;
    }

    @Override // com.fenvetor.maryland.StreamMetadataTask.Callback
    public final void onTrackInfo(TrackInfo2 streamInfo) {
        // Passes the item captured at creation together with the result.
        this.radio.showTrackInfo(this.item, streamInfo);
    }

    @Override // com.fenvetor.maryland.StreamMetadataTask.Callback
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml. Other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this.radio.lastBadHtml = str;
        }
    }
}
