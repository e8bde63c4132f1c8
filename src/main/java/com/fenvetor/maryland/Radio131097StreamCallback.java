/*
 * Hands StreamMetadataTask results to Radio131097.showTrackInfo; on a failure the task calls
 * onError and then onTrackInfo(null).
 */
package com.fenvetor.maryland;

/**
 * Metadata callback bound to one AudioItem, so the result is shown against the item that was
 * requested.
 */
class Radio131097StreamCallback
        implements StreamMetadataTask.Callback
{
    final Radio131097 radio;
    final AudioItem item;

    Radio131097StreamCallback(Radio131097 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    public void onTrackInfo(TrackInfo2 trackInfo)
    {
        this.radio.showTrackInfo(this.item, trackInfo);
    }

    public final void onError(String html, int errorCode)
    {
        // only error codes -3 and -1 keep the response text
        switch (errorCode)
        {
        // -2 means the request itself failed; it returns here along with every unknown code.
        case -2:
        default:
            return;
        case -3:
        // -3 and -1 have empty bodies, so they leave the switch and reach the assignment below.
        case -1:
        }
        // Keeps the raw response for the activity, overwriting any earlier one.
        this.radio.lastBadHtml = html;
    }
}
