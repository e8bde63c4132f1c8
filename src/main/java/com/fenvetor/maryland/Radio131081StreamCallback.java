/*
 * Returns the outcome of a stream metadata lookup for one item to the Radio131081 activity.
 * Results go to showTrackInfo with that item, and some errors leave the HTML in lastBadHtml.
 */
package com.fenvetor.maryland;

final class Radio131081StreamCallback implements StreamMetadataTask.Callback {
	final Radio131081 owner;
	final AudioItem item;
	Radio131081StreamCallback(final Radio131081 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override public final void onTrackInfo(TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}
	@Override public final void onError(String html2, int errorCode) {
		// Codes -3 and -1 keep the returned HTML on the owner; every other code is ignored.
		switch (errorCode) {
		case -3:
			owner.lastBadHtml = html2;
			break;
		case -1:
			owner.lastBadHtml = html2;
			break;
		}
	}
}
