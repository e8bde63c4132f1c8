/*
 * Routes the outcome of a metadata lookup back to a Radio131067 activity. Results go through
 * showTrackInfo with the bound item; errors with code -3 or -1 store their message in lastBadHtml,
 * and other codes are dropped.
 */
package com.fenvetor.maryland;

/**
 * Lookup callback bound to one activity and one item. Track info is forwarded to the activity.
 */
final class Radio131067StreamCallback implements StreamMetadataTask.Callback
{
    final Radio131067 activity;
    final AudioItem item;

    Radio131067StreamCallback(Radio131067 radio131067, AudioItem audioitem)
    {
        activity = radio131067;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        activity.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 carry a message worth keeping
        if(code != -3 && code != -1)
            return;
        // A later kept error replaces an earlier one.
        activity.lastBadHtml = message;
    }
}
