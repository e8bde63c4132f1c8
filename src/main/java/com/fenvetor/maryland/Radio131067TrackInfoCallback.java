/*
 * Callback that turns a TrackInfo result, which may be null, into the activity's track-info
 * fields, taking title and description from the bound item. It then swaps dialog 3 for dialog 2.
 */
package com.fenvetor.maryland;

final class Radio131067TrackInfoCallback
    implements TrackInfoCallback
{

    final Radio131067 activity;
    final AudioItem item;

    Radio131067TrackInfoCallback(Radio131067 radio131067, AudioItem audioitem)
    {
        activity = radio131067;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Replaces dialog 3 with dialog 2 after filling the activity's track-info fields. Every
        // field is assigned before showDialog(2).
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values left from an earlier item are not
        // shown.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is blanked on both branches; this callback never fills it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.clearPendingTrackInfoItem();
        activity.showDialog(2);
    }
}
