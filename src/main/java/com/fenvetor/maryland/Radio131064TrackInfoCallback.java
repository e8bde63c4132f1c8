/*
 * Final step of a track info lookup for one AudioItem: it copies the result into the screen's
 * track info fields and opens dialog 2. The item always provides the title and description. The
 * TrackInfo provides artist, album and year, which are blanked when it is null. The shoutcast
 * field is always emptied, and the pending item is dropped just before the dialog opens.
 */
package com.fenvetor.maryland;

final class Radio131064TrackInfoCallback
 implements TrackInfoCallback
{

    final Radio131064 radio;
    final AudioItem item;

    Radio131064TrackInfoCallback(Radio131064 radio131064, AudioItem audioitem)
    {
        radio = radio131064;
        item = audioitem;
    }

    /**
     * Dismisses dialog 3 and clears the finished task, then fills the track info fields before showing
     * dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.clearTrackInfoTask();
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll is reset after every field is set, and the pending item is cleared after
        // showingTrackInfo is true.
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.clearPendingTrackInfoItem();
        radio.showDialog(2);
    }
}
