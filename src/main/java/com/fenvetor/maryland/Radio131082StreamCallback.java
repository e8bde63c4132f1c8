/*
 * Delivers the result of a stream metadata lookup for one item to the Radio131082 activity through
 * showTrackInfo, and keeps returned text in lastBadHtml for some error codes.
 */
package com.fenvetor.maryland;

/**
 * Callback holding the activity and the item whose stream metadata was requested.
 */
final class Radio131082StreamCallback implements StreamMetadataTask.Callback {

	final Radio131082 outer;
	final AudioItem item;
	
	Radio131082StreamCallback (Radio131082 radio131082, AudioItem audioitem) {
		outer = radio131082;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2) {
		outer.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String s, int errorCode) {
		// Only codes -3 and -1 keep the returned text; every other failure is ignored.
		if (errorCode != -3 && errorCode != -1)
			return;
		outer.lastBadHtml = s;
	}
}
