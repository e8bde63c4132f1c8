/*
 * Carries one item and the Radio131079 activity into a stream metadata lookup. A result is passed
 * to showTrackInfo with that item, and a failure may store the response text.
 */
package com.fenvetor.maryland;

final class Radio131079StreamCallback
	implements StreamMetadataTask.Callback
{
	final Radio131079 radio;
	final AudioItem item;

	Radio131079StreamCallback(Radio131079 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String response, int code)
	{
		// For codes -1 and -3, the raw response is kept in lastBadHtml. Any other code is ignored.
		switch(code)
		{
		case -1: 
		case -3: 
			radio.lastBadHtml = response;
			return;
		}
	}
}
