/*
 * TrackInfoCallback that fills the Radio131070 track-info fields for one item and opens dialog 2.
 * Title and description come from the item. Artist, album and year come from the result, or are
 * empty strings when it is null, and shoutcast is always empty.
 */
package com.fenvetor.maryland;

final class Radio131070TrackInfoCallback implements TrackInfoCallback {
    final Radio131070 radio;
    final AudioItem item;

    Radio131070TrackInfoCallback(Radio131070 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is dropped before the details dialog is shown.
        radio.removeDialog(3);
        // The track-info task is cleared right after dialog 3 is removed, before any field is
        // written.
        radio.clearTrackInfoTask();

        radio.trackInfoTitle = item.title;
        // With no track info, the fields are reset to empty so values from a previous track never
        // appear.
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

        // The request is ended once its result has been used.
        radio.clearPendingTrackInfoItem();
        radio.showDialog(2);
    }
}
