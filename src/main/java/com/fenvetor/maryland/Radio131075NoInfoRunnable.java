/*
 * Runnable that opens dialog 2 for one item on Radio131075 without any looked-up track data.
 */
package com.fenvetor.maryland;

final class Radio131075NoInfoRunnable
    implements Runnable
{

    Radio131075NoInfoRunnable(Radio131075 radio131075, AudioItem audioitem)
    {
        super();
        outer = radio131075;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows only the item's own title and description. Every fetched field is blank, as in the
        // track-info callback when no info arrives.
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        // The task and pending item are both cleared before the fields are written, while the
        // track-info callback clears the pending item only at the end.
        outer.clearPendingTrackInfoItem();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        // Set just before showDialog(2).
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Radio131075 outer;
    final AudioItem item;
}
