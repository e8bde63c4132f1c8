/*
 * Runnable that opens the track-info dialog for one item when no lookup result is available.
 * Before that it removes dialog 3 and clears the task and the pending item.
 */
package com.fenvetor.maryland;

final class Radio131067NoInfoRunnable
    implements Runnable
{

    final Radio131067 activity;
    final AudioItem item;

    Radio131067NoInfoRunnable(Radio131067 radio131067, AudioItem audioitem)
    {
        activity = radio131067;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same flow as TrackInfoDialogCallback, but with no lookup result, so every lookup-derived
        // field is blank.
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.clearPendingTrackInfoItem();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Scroll is reset and showingTrackInfo is set before showDialog(2), so dialog 2 opens with
        // fresh state.
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
