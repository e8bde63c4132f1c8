/*
 * Turns the result of a track info fetch for one AudioItem into the screen's track info fields,
 * then opens dialog 2. The captured item supplies the title and description. The TrackInfo
 * supplies only artist, album and year, and the shoutcast field is always emptied on this path.
 */
package com.fenvetor.maryland;

final class Radio131061TrackInfoCallback implements TrackInfoCallback {
    final Radio131061 radio;
    final AudioItem item;

    Radio131061TrackInfoCallback(Radio131061 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.clearTrackInfoTask();
        radio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null, so the
        // panel shows blanks.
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
        radio.trackInfoDescription = this.item.description;
        // The panel is refreshed and showingTrackInfo set before dialog 2 is shown.
        radio.resetTrackInfoScroll();
        // showingTrackInfo is set before the pending item is cleared and before showDialog(2). The
        // no-info runnable clears the pending item first instead.
        radio.showingTrackInfo = true;
        radio.clearPendingTrackInfoItem();
        radio.showDialog(2);
    }
}
