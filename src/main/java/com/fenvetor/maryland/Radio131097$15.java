package com.fenvetor.maryland;

/**
 * Metadata callback bound to one AudioItem, so the result is shown against the item that was
 * requested.
 */
class Radio131097$15
        implements StreamMetadataTask.Callback
{
    final Radio131097 this$0;
    final AudioItem val$item;

    Radio131097$15(Radio131097 radio, AudioItem item)
    {
        this.this$0 = radio;
        this.val$item = item;
    }

    public void onTrackInfo(TrackInfo2 trackInfo)
    {
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }

    public final void onError(String html, int errorCode)
    {
        // only error codes -3 and -1 keep the response text
        switch (errorCode)
        {
        case -2:
        default:
            return;
        case -3:
        case -1:
        }
        // Keeps the raw response for the activity, overwriting any earlier one.
        this.this$0.lastBadHtml = html;
    }
}
