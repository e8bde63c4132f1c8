package com.fenvetor.maryland;

final class Radio131064$16
 implements TrackInfoCallback
{

    final Radio131064 this$0;
    final AudioItem val$item;

    Radio131064$16(Radio131064 radio131064, AudioItem audioitem)
    {
        this$0 = radio131064;
        val$item = audioitem;
    }

    /**
     * Dismisses dialog 3 and clears the finished task, then fills the track info fields before showing
     * dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // The scroll is reset after every field is set, and the pending item is cleared after
        // showingTrackInfo is true.
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.clearPendingTrackInfoItem();
        this$0.showDialog(2);
    }
}
