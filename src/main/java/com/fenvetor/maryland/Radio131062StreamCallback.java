/*
 * Links a StreamMetadataTask back to the screen. On success the stream info and the captured item
 * go to showTrackInfo, which fills the fields and opens the dialog. On error only lastBadHtml may
 * change.
 */
package com.fenvetor.maryland;

/**
 * Callback that shows the track info for an audio item, or keeps the HTML of a failed lookup.
 */
final class Radio131062StreamCallback implements StreamMetadataTask.Callback
{
	final Radio131062 radio;
	final AudioItem item;

	Radio131062StreamCallback(final Radio131062 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 result)
	{
		radio.showTrackInfo(item, result);
	}

	/**
	 * Other error types leave lastBadHtml unchanged, so it keeps the HTML from the last matching
	 * error.
	 */
	@Override
	public final void onError(final String html, final int errorType)
	{
		/// Keep the HTML only for these two error types.
		if(errorType == -3 || errorType == -1)
			radio.lastBadHtml = html;
	}
}
