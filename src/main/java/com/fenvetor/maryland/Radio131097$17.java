package com.fenvetor.maryland;

class Radio131097$17
        implements Runnable
{
    final Radio131097 this$0;
    final AudioItem val$item;

    Radio131097$17(Radio131097 radio, AudioItem item)
    {
        this.this$0 = radio;
        this.val$item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description. The task and the pending item are
     * cleared before these fields are filled.
     */
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.clearPendingTrackInfoItem();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
