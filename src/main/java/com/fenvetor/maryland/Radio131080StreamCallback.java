/*
 * Sends a stream metadata lookup for f_item back to the Radio131080 activity. A result goes to
 * showTrackInfo, and an error may keep its text in lastBadHtml.
 */
package com.fenvetor.maryland;

final class Radio131080StreamCallback implements StreamMetadataTask.Callback {
	final Radio131080 f_outer;
	final AudioItem f_item;
	
	Radio131080StreamCallback (Radio131080 outer, AudioItem item) {
		f_outer = outer;
		f_item = item;
	}
	
	@Override
	public void onTrackInfo (TrackInfo2 track) {
		f_outer.showTrackInfo (f_item, track);
	}
	
	@Override
	public void onError (String lastBadHtml, int message) {
		// Only codes -3 and -1 keep the offending HTML on the outer activity; every other code is
		// ignored.
		switch (message) {
		case -3:
		case -1:
			f_outer.lastBadHtml = lastBadHtml;
			break;
		default:
			break;
		}
	}
}
