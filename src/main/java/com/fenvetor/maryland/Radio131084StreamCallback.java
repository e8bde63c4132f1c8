/*
 * Callback given to a StreamMetadataTask for one item: a result is forwarded to
 * radio.showTrackInfo together with that item, while an error only records the failing URL on the
 * radio for codes -3 and -1.
 */
package com.fenvetor.maryland;

/**
 * Passes results of a StreamMetadataTask back to the Radio131084 for one item.
 */
final class Radio131084StreamCallback implements StreamMetadataTask.Callback
{

	final Radio131084 radio;

	final AudioItem item;

	Radio131084StreamCallback(Radio131084 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (final TrackInfo2 trackInfo)
	{
		this.radio.showTrackInfo (this.item, trackInfo);
	}

	@Override
	public final void onError (final String badUrl, final int message)
	{
		// Only result codes -3 and -1 record the URL:
		switch (message)
		{
			case -3:
				// fall through:
			case -1	:
				// Overwrites any earlier bad URL; other codes leave it unchanged.
				this.radio.lastBadHtml = badUrl;
				break;

			// These codes and any other value are ignored; onError never changes dialogs or fields
			// other than lastBadHtml.
			case -2	:
			case 0	:
			case 1	:
			default	:
				break;
		}
	}
}
