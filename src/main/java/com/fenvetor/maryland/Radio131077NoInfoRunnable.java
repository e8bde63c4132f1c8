/*
 * Shows dialog 2 on the Radio131077 activity for an item whose details could not be looked up. It
 * drops the activity's task and pending-item references, fills the title and description from the
 * item and blanks every other field.
 */
package com.fenvetor.maryland;

final class Radio131077NoInfoRunnable implements Runnable {
    final Radio131077 radio;
    final AudioItem item;

    Radio131077NoInfoRunnable(Radio131077 radio131077, AudioItem audioItem) {
        this.radio = radio131077;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // These are the same display steps as the track info callback, but with no lookup result,
        // so only title and description come from the item.
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoTask();
        // Here this runs before the fields are set, whereas the callback runs it after them.
        this.radio.clearPendingTrackInfoItem();
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        // The scroll returns to 0 so the dialog opens at the top for this item.
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
