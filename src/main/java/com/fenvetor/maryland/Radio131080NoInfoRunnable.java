/*
 * Fills the Radio131080 activity's track-info fields from f_item alone and opens dialog 2, for an
 * item whose details could not be looked up.
 */
package com.fenvetor.maryland;

final class Radio131080NoInfoRunnable implements Runnable {
	final Radio131080 f_outer;
	final AudioItem f_item;
	
	Radio131080NoInfoRunnable (Radio131080 outer, AudioItem item) {
		f_outer = outer;
		f_item = item;
	}

	@Override
	public void run() {
		// This variant shows only the item's title and description and leaves every other track
		// field blank.
		f_outer.removeDialog (3);
		// The task and pending-item references are both dropped before any field changes.
		f_outer.clearTrackInfoTask();
		f_outer.clearPendingTrackInfoItem();
		f_outer.trackInfoTitle = f_item.title;
		f_outer.trackInfoArtist = "";
		f_outer.trackInfoAlbum = "";
		f_outer.trackInfoYear = "";
		f_outer.trackInfoShoutcast = "";
		f_outer.trackInfoDescription = f_item.description;
		f_outer.resetTrackInfoScroll();
		f_outer.showingTrackInfo = true;
		f_outer.showDialog (2);
	}
}
