/*
 * Turns a track-info lookup result for one captured item into the activity's track-info dialog. It
 * removes dialog 3 and clears the lookup task. It copies title and description from the item, and
 * artist, album and year from the result when there is one. It then resets scrolling, sets
 * showingTrackInfo, drops the pending item and shows dialog 2.
 */
package com.fenvetor.maryland;

final class Radio131085TrackInfoCallback implements TrackInfoCallback {

    final Radio131085 radio;
    final AudioItem item;

    Radio131085TrackInfoCallback(Radio131085 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoTask();
        this.radio.trackInfoTitle = this.item.title;
        // Without lookup data, artist, album and year become empty strings rather than null, so
        // the dialog shows blanks.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        // The shoutcast field is always cleared for these items, whatever the lookup returned.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        // The pending item is cleared here only after all fields are written, whereas the no-info
        // runnable clears it before writing them.
        this.radio.clearPendingTrackInfoItem();
        this.radio.showDialog(2);
    }
}
