/*
 * Runs when a TrackInfo lookup for the captured item finishes. Dialog 3 goes and the lookup task
 * is cleared first. The fields are then written, trackInfoShoutcast is always emptied, scroll is
 * reset and showingTrackInfo is set, and only then are the pending item cleared and dialog 2
 * shown.
 */
package com.fenvetor.maryland;

/**
 * Fills the track-info fields for the item and swaps dialog 3 for dialog 2.
 */
final class Radio131091TrackInfoCallback implements TrackInfoCallback {
    final Radio131091 radio;
    final AudioItem item;

    Radio131091TrackInfoCallback(Radio131091 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfoTask();
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values left over from an earlier item
        // are not shown.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Emptied for every result, since TrackInfo is read only for artist, album and year.
        radio.trackInfoShoutcast = "";
        // Title and description always come from the item, not from the lookup.
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        // The flag is set before the dialog is shown.
        radio.showingTrackInfo = true;
        radio.clearPendingTrackInfoItem();
        radio.showDialog(2);
    }
}
