/*
 * TrackInfoCallback that writes a lookup result for one item into the Radio131075 track-info
 * fields and then opens dialog 2. Title and description come from the item, and artist, album and
 * year come from the result when it is present.
 */
package com.fenvetor.maryland;

final class Radio131075TrackInfoCallback
    implements TrackInfoCallback
{

    Radio131075TrackInfoCallback(Radio131075 radio131075, AudioItem audioitem)
    {
        super();
        outer = radio131075;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Replaces dialog 3 with dialog 2 once the track info arrives.
        outer.removeDialog(3);
        // The task is cleared before any field is written.
        outer.clearTrackInfoTask();
        outer.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            // Null track info still opens the dialog. These fields are blanked so values from an
            // earlier track are not shown.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always blank here, whatever the track info holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        // The pending item is cleared after showingTrackInfo is set and just before showDialog(2).
        outer.clearPendingTrackInfoItem();
        outer.showDialog(2);
    }

    final Radio131075 outer;
    final AudioItem item;
}
