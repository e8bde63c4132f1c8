/*
 * Runnable for an item shown without a lookup. Dialog 3 is removed and the task and pending item
 * are cleared before any field is written. Then title and description come from the item, scroll
 * is reset and showingTrackInfo is set before dialog 2 opens.
 */
package com.fenvetor.maryland;

/**
 * Shows dialog 2 with only the item's title and description, leaving every looked-up field blank.
 */
final class Radio131091NoInfoRunnable implements Runnable {
    final Radio131091 radio;
    final AudioItem item;

    Radio131091NoInfoRunnable(Radio131091 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoTask();
        radio.clearPendingTrackInfoItem();
        radio.trackInfoTitle = item.title;
        // These fields are cleared so values from an earlier lookup are not shown.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
