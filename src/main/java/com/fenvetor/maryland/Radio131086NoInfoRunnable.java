/*
 * Builds the track-info dialog state for an item with no lookup. The task and pending item are
 * cleared first. Then only the item's title and description are copied, and the other four fields
 * are blanked before dialog 2 appears.
 */
package com.fenvetor.maryland;

/**
 * Shows the same fields as a null track-info result, but clearPendingTrackInfoItem runs before the
 * fields are set.
 */
final class Radio131086NoInfoRunnable implements Runnable {

	final Radio131086 radio;
	final AudioItem item;

	Radio131086NoInfoRunnable(Radio131086 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		radio.clearPendingTrackInfoItem();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
