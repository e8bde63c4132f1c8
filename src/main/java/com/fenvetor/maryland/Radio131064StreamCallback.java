/*
 * Receives StreamMetadataTask results for one item. Successful stream info is passed to the
 * screen's showTrackInfo. Errors are filtered by status before the returned page is kept.
 */
package com.fenvetor.maryland;

/**
 * Result callback bound to the activity and to the item whose stream info was requested.
 */
final class Radio131064StreamCallback
 implements StreamMetadataTask.Callback
{

    final Radio131064 radio;
    final AudioItem item;

    Radio131064StreamCallback(Radio131064 radio131064, AudioItem audioitem)
    {
        radio = radio131064;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // only results -1 and -3 keep the page
        switch (i)
        {
        // Status -2 is listed with default, so it also leaves lastBadHtml unchanged.
        case -2: 
        default:
            return;

        case -1:
        case -3: 
            radio.lastBadHtml = s;
            break;
        }
        return;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 streaminfo)
    {
        // Passes the captured item so the info is shown for the item that made the request.
        radio.showTrackInfo(item, streaminfo);
    }

}
