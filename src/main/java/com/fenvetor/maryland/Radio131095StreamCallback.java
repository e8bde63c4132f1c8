/*
 * Passes StreamMetadataTask results for the bound AudioItem to Radio131095.showTrackInfo. When the
 * task fails, it calls onError first and then onTrackInfo with null.
 */
package com.fenvetor.maryland;

final class Radio131095StreamCallback implements StreamMetadataTask.Callback
{
	final Radio131095 radio;
	final AudioItem item;
	
	Radio131095StreamCallback(Radio131095 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info)
	{
		this.radio.showTrackInfo(this.item, info);
	}
	
	@Override
	public final void onError(String prevRunnable, int index)
	{
		// Only status codes -3 and -1 store the text in lastBadHtml. All others are ignored.
		switch(index)
		{
		// -1 means the reply was not a status page and -3 an HTTP error; -2, a failed request, is
		// dropped.
		case -3:
		case -1:
			this.radio.lastBadHtml = prevRunnable;
			break;
		}
	}
}
