/*
 * Shows dialog 2 on Radio131098 for an AudioItem using nothing but the item's own title and
 * description. The constructor only binds the activity and the item, and run is the whole flow;
 * because it works on dialogs, it has to run on the UI thread.
 */
package com.fenvetor.maryland;

final class Radio131098NoInfoRunnable implements Runnable {
    final Radio131098 radio;
    final AudioItem item;

    Radio131098NoInfoRunnable(Radio131098 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same field updates as the track-info callback, but with no info: artist, album, year and
        // shoutcast are all cleared.
        radio.removeDialog(3);
        radio.clearTrackInfoTask();
        // Here the pending item is cleared before the fields are filled, unlike the callback, which
        // clears it afterwards.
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
