/*
 * Both fields are fixed at construction, so every result and error this callback receives concerns
 * that one item on that one Radio131075.
 */
package com.fenvetor.maryland;

/**
 * Passes fetched track data for one item back to the outer activity.
 */
final class Radio131075StreamCallback implements StreamMetadataTask.Callback
{
    final Radio131075 outer;
    final AudioItem item;

    Radio131075StreamCallback(Radio131075 radio131075, AudioItem item)
    {
        super();
        this.outer = radio131075;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        // The item is passed along with trackInfo, so showTrackInfo receives the item the request
        // was made for.
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the returned html in lastBadHtml. Every other error code is
        // ignored.
        if (code == -3 || code == -1)
        {
            outer.lastBadHtml = html;
        }
    }
}
