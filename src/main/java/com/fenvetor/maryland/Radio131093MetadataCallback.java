package com.fenvetor.maryland;

/**
 * Forwards results for one AudioItem to its Radio131093. Found tracks go to showTrackInfo
 * together with the item they belong to.
 */
final class Radio131093MetadataCallback implements StreamMetadataTask.Callback {

    final Radio131093 radio;
    final AudioItem item;

    Radio131093MetadataCallback(Radio131093 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String pageHtml, int numLinksFound) {
        // Only the results -3 and -1 keep the page text
        if (numLinksFound != -3 && numLinksFound != -1) {
            return;
        }

        radio.lastBadHtml = pageHtml;
    }
}
