/*
 * StreamMetadataTask callback bound to one Radio131068 and one item: results go to showTrackInfo
 * with that item, and only some error codes record their message.
 */
package com.fenvetor.maryland;

final class Radio131068StreamCallback implements StreamMetadataTask.Callback
{
	final Radio131068 radio;
	final AudioItem item;

	Radio131068StreamCallback(Radio131068 radio, AudioItem item)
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
	public final void onError(String errMsg, int errCode)
	{
		// Only codes -1 and -3 keep the message, in lastBadHtml. All other codes are ignored.
		switch(errCode)
		{
			case -1:
			case -3:
				radio.lastBadHtml = errMsg;
				break;
		}
	}
}
