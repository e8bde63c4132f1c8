/*
 * Listener for a StreamMetadataTask, bound to one activity and one AudioItem. Metadata goes
 * straight to the activity's showTrackInfo. An error reports text and a status code, and only
 * statuses -3 and -1 record that text in lastBadHtml.
 */
package com.fenvetor.maryland;

final class Radio131087StreamCallback implements StreamMetadataTask.Callback
{
    final Radio131087 outer;
    final AudioItem item;

    Radio131087StreamCallback(Radio131087 radio, AudioItem audioItem)
    {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(
            final TrackInfo2 metadata)
    {
        // Hands the metadata back to the activity, together with the item captured at
        // construction.
        outer.showTrackInfo(
                item, metadata);
    }

    /**
     * Keeps the error message only for the codes -3 and -1.
     */
    @Override
    public final void onError(final String exception,
            final int statusCode)
    {
        // Any other code leaves lastBadHtml as it was.
        if (statusCode != -3 && statusCode != -1)
        {
            return;
        }

        // Replaces whatever value an earlier qualifying error stored.
        outer.lastBadHtml = exception;
    }
}
