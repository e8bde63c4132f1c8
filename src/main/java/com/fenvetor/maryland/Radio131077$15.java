package com.fenvetor.maryland;

final class Radio131077$15 implements StreamMetadataTask.Callback {
    final /* synthetic */ Radio131077 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio131077$15(Radio131077 radio131077, AudioItem audioItem) {
        this.this$0 = radio131077;
        this.val$item = audioItem;
    }

    @Override // com.fenvetor.maryland.StreamMetadataTask.Callback
    public final void onTrackInfo(TrackInfo2 streamInfo) {
        // Passes the item captured at creation together with the result.
        this.this$0.showTrackInfo(this.val$item, streamInfo);
    }

    @Override // com.fenvetor.maryland.StreamMetadataTask.Callback
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml. Other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
