/*
 * Puts a TrackInfoCallback result, as UrlInfoTask delivers it, into Radio131098's trackInfo fields
 * for the AudioItem it was built with, and then shows dialog 2.
 */
package com.fenvetor.maryland;

final class Radio131098TrackInfoCallback implements TrackInfoCallback {
    final Radio131098 radio;
    final AudioItem item;

    Radio131098TrackInfoCallback(Radio131098 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the task cleared before dialog 2 is shown.
        radio.removeDialog(3);
        radio.clearTrackInfoTask();
        radio.trackInfoTitle = item.title;
        // Null info sets artist, album and year to empty strings, so values from an earlier track
        // are not shown.
        if (trackInfo != null) {
            // A non-null result can still carry null tags, since TrackInfo keeps a missing tag as
            // null; those pass through unchanged.
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Title and description always come from the item, and the shoutcast field is always
        // cleared.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        // The pending item is cleared last, after the fields and the flag are set, unlike in the
        // no-info runnable.
        radio.clearPendingTrackInfoItem();
        radio.showDialog(2);
    }
}
