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
     * Dismisses dialog 3 and stops the download, then fills the track info fields before showing
     * dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.stopDownload();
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
        // The layout is built after every field is set, and refreshControls runs after
        // showingTrackInfo is true.
        this$0.initTrackInfoLayout();
        this$0.showingTrackInfo = true;
        this$0.refreshControls();
        this$0.showDialog(2);
    }
}
