package com.fenvetor.maryland;

final class Radio131077$17 implements Runnable {
    final /* synthetic */ Radio131077 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio131077$17(Radio131077 radio131077, AudioItem audioItem) {
        this.this$0 = radio131077;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // These are the same display steps as the track info callback, but with no lookup result,
        // so only title and description come from the item.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        // Here this runs before the fields are set, whereas the callback runs it after them.
        this.this$0.clearPendingTrackInfoItem();
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
