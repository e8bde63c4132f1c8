/*
 * Shows the info dialog for an item from its own title and description alone: it dismisses dialog
 * 3, clears the pending task and item, blanks the artist, album, year and shoutcast fields, and
 * then opens dialog 2.
 */
package com.fenvetor.maryland;

final class Radio131093ShowInfoRunnable implements Runnable {

    final Radio131093 radio;
    final AudioItem item;

    Radio131093ShowInfoRunnable(Radio131093 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoTask();
        radio.clearPendingTrackInfoItem();

        radio.trackInfoTitle = item.title;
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
