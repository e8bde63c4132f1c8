package com.fenvetor.maryland;

class Radio131097$16
        implements TrackInfoCallback
{
    final Radio131097 this$0;
    final AudioItem val$item;

    Radio131097$16(Radio131097 radio, AudioItem item)
    {
        this.this$0 = radio;
        this.val$item = item;
    }

    /**
     * Every field is set, so nothing from a previous track survives. A null result leaves
     * artist, album and year empty, and title and description come from the item. Dialog 3 is
     * closed before dialog 2 is shown.
     */
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null)
        {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.clearPendingTrackInfoItem();
        this.this$0.showDialog(2);
    }
}
