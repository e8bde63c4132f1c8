/*
 * Runnable that shows dialog 2 for an item without looked-up data, leaving artist, year, album and
 * shoutcast empty.
 */
package com.fenvetor.maryland;

final class Radio131069NoInfoRunnable implements Runnable {
    final Radio131069 radio;
    final AudioItem item;

    Radio131069NoInfoRunnable(Radio131069 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Fills the same fields as TrackInfoReadyCallback does for a null result: only the item's name
     * and description stay non-empty.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoTask();
        // The task and pending item are cleared before any field is written, whereas the
        // track-info callback clears the pending item only after setting them.
        radio.clearPendingTrackInfoItem();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoYear = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
