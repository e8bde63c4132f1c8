package com.fenvetor.maryland;

/**
 * Callback that shows the track info for an audio item, or keeps the HTML of a failed lookup.
 */
final class TrackLoadCallback implements ResultCallbacks.Callback
{
	final Radio131062 radio;
	final AudioItem item;

	TrackLoadCallback(final Radio131062 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamInfo result)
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
