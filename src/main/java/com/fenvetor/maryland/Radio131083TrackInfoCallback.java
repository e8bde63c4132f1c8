/*
 * Applies a finished track lookup to the Radio131083 activity. It dismisses dialog 3, drops the
 * task reference, writes title, artist, album, year, trackInfoShoutcast and description, resets
 * the scroll and shows dialog 2.
 */
package com.fenvetor.maryland;

final class Radio131083TrackInfoCallback implements TrackInfoCallback
{
    final AudioItem audioItem;
    final Radio131083 activity;
    
    Radio131083TrackInfoCallback(final Radio131083 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Every field is assigned before showDialog(2) runs. A null trackInfo blanks artist, album
        // and year, so no values from an earlier track remain.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        // The title always comes from the captured item, never from the lookup result.
        this.activity.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // trackInfoShoutcast is always cleared on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        // The scroll returns to 0 so the new details open at the top.
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        // The pending item is cleared after the flag is set and before the dialog opens.
        this.activity.clearPendingTrackInfoItem();
        this.activity.showDialog(2);
    }
}
