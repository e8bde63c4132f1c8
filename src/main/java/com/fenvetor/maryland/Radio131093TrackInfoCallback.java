/*
 * Fills the Radio131093 track info fields when a lookup for one item finishes, taking the title
 * and description from the item, and then opens dialog 2 after dismissing dialog 3.
 */
package com.fenvetor.maryland;

final class Radio131093TrackInfoCallback implements TrackInfoCallback {

    final Radio131093 radio;
    final AudioItem item;

    Radio131093TrackInfoCallback(Radio131093 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfoTask();

        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.clearPendingTrackInfoItem();
        radio.showDialog(2);
    }
}
