/*
 * TrackInfoCallback that turns a lookup result for one item into the Radio131069 track-info fields
 * and then shows dialog 2. The item supplies title and description. The result supplies artist,
 * year and album when it is not null, and the shoutcast field is always emptied.
 */
package com.fenvetor.maryland;

final class Radio131069TrackInfoCallback implements TrackInfoCallback {
    final Radio131069 radio;
    final AudioItem item;

    Radio131069TrackInfoCallback(Radio131069 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The fallback is cancelled below so it cannot later overwrite these fields with blanks.
        radio.removeDialog(3);
        radio.clearTrackInfoTask();
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, year and album cleared rather than
        // left from an earlier item.
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoYear = trackInfo.year;
            radio.trackInfoAlbum = trackInfo.album;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoYear = "";
            radio.trackInfoAlbum = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        // The flag is set before the pending item is cleared and dialog 2 is shown.
        radio.showingTrackInfo = true;
        radio.clearPendingTrackInfoItem();
        radio.showDialog(2);
    }
}
