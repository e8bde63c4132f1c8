/*
 * A Runnable that fills the screen's track info fields from one AudioItem alone and then opens
 * dialog 2. It clears the task and the pending item first, so the screen no longer records a fetch
 * in progress when the dialog appears. It resets the scroll so the dialog starts at the top.
 */
package com.fenvetor.maryland;

final class Radio131061NoInfoRunnable implements Runnable {
    final Radio131061 radio;
    final AudioItem item;

    Radio131061NoInfoRunnable(Radio131061 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when no track info is available: only the item's title and description are shown,
        // and every other field is cleared.
        radio.removeDialog(3);
        radio.clearTrackInfoTask();
        radio.clearPendingTrackInfoItem();
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
