/*
 * Runnable that opens the track-info dialog for an item without any lookup result. It removes
 * dialog 3 and drops the running task and pending item. It then fills the activity's fields from
 * the item alone and shows dialog 2.
 */
package com.fenvetor.maryland;

final class Radio131085NoInfoRunnable implements Runnable {

    final Radio131085 radio;
    final AudioItem item;

    Radio131085NoInfoRunnable(Radio131085 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Same fields as the lookup callback, but with no lookup result artist, album, year and
     * shoutcast are always empty.
     */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoTask();
        this.radio.clearPendingTrackInfoItem();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // resetTrackInfoScroll runs only after every field is written, and showingTrackInfo is set
        // next, so the flag is already true when showDialog(2) runs.
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
