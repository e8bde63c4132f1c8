package com.fenvetor.maryland;

final class Radio131064$17
 implements Runnable
{

    final Radio131064 this$0;
    final AudioItem val$item;

    Radio131064$17(Radio131064 radio131064, AudioItem audioitem)
    {
        this$0 = radio131064;
        val$item = audioitem;
    }

    /**
     * Fallback with no track data: only the title and description come from the item.
     * The pending item is cleared before showingTrackInfo is set.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.clearPendingTrackInfoItem();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
