/*
 * Metadata-lookup callback tied to one activity and one item. Track info goes to the activity's
 * showTrackInfo, and error messages are stored only for codes -3 and -1.
 */
package com.fenvetor.maryland;

final class Radio131066StreamCallback implements StreamMetadataTask.Callback {
    final Radio131066 owner;
    final AudioItem item;
    
    Radio131066StreamCallback(Radio131066 radio, AudioItem audioItem)
    {
        super();
	owner = radio;
	item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 metadata)
    {
	owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int httpResult)
    {
	// Only keep the message for these result codes
	if (httpResult != -3 && httpResult != -1) {
            return;
        }
	// Each kept message replaces the previous one, and a null message clears it.
	owner.lastBadHtml = message;
    }
}
