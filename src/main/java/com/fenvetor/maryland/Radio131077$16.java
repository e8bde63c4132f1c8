package com.fenvetor.maryland;

final class Radio131077$16 implements TrackInfoCallback {
    final /* synthetic */ Radio131077 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio131077$16(Radio131077 radio131077, AudioItem audioItem) {
        this.this$0 = radio131077;
        this.val$item = audioItem;
    }

    @Override // com.fenvetor.maryland.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 is shown with the track details.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        Radio131077 radio131077 = this.this$0;
        AudioItem audioItem = this.val$item;
        radio131077.trackTitle = audioItem.title;
        // Missing track info leaves artist, album and year empty rather than keeping the previous
        // track's values.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // Always cleared for an item.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = audioItem.description;
        this.this$0.resetTrackInfoScroll();
        // The fields are set before this flag and showDialog(2), so the dialog reads the new
        // values.
        this.this$0.showingTrackInfo = true;
        this.this$0.clearPendingTrackInfoItem();
        this.this$0.showDialog(2);
    }
}
