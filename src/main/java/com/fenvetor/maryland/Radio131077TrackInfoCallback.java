/*
 * Applies a completed track lookup to the Radio131077 activity. It dismisses dialog 3, drops the
 * finished task reference, writes the title, artist, album, year, trackShoutcast and description
 * fields, resets the scroll and shows dialog 2. Title and description always come from the
 * captured item.
 */
package com.fenvetor.maryland;

final class Radio131077TrackInfoCallback implements TrackInfoCallback {
    final Radio131077 radio;
    final AudioItem item;

    Radio131077TrackInfoCallback(Radio131077 radio131077, AudioItem audioItem) {
        this.radio = radio131077;
        this.item = audioItem;
    }

    @Override // com.fenvetor.maryland.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 is shown with the track details.
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoTask();
        // The locals only shorten the assignments below. this.radio and this.item cannot change,
        // since both fields are final.
        Radio131077 radio131077 = this.radio;
        AudioItem audioItem = this.item;
        radio131077.trackTitle = audioItem.title;
        // Missing track info leaves artist, album and year empty rather than keeping the previous
        // track's values.
        if (trackInfo != null) {
            this.radio.trackArtist = trackInfo.artist;
            this.radio.trackAlbum = trackInfo.album;
            this.radio.trackYear = trackInfo.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        // Always cleared for an item.
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = audioItem.description;
        // Scroll position 0 makes the new details open at the top.
        this.radio.resetTrackInfoScroll();
        // The fields are set before this flag and showDialog(2), so the dialog reads the new
        // values.
        this.radio.showingTrackInfo = true;
        this.radio.clearPendingTrackInfoItem();
        this.radio.showDialog(2);
    }
}
