/*
 * Forwards a StreamMetadataTask result for one AudioItem to the outer screen. Success goes to
 * showTrackInfo with that item, and errors only update lastBadHtml.
 */
package com.fenvetor.maryland;

final class Radio131065StreamCallback implements StreamMetadataTask.Callback
{
	final Radio131065 outer;
	final AudioItem item;

	Radio131065StreamCallback(Radio131065 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 streamInfo)
	{
		this.outer.showTrackInfo(this.item, streamInfo);
	}
	
	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -3 and -1 keep the returned html in lastBadHtml; all other codes are
		// ignored.
		switch (errorCode)
		{
			case -3:
			case -1:
			this.outer.lastBadHtml = html;
			break;
			default:
		}
	}
}
