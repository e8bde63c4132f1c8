/*
 * Shows dialog 2 on the Radio131081 activity with only the item's title and description, after
 * dropping the activity's task and pending-item references.
 */
package com.fenvetor.maryland;

final class Radio131081NoInfoRunnable implements Runnable {
	final Radio131081 owner;
	final AudioItem item;
	Radio131081NoInfoRunnable(final Radio131081 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	/**
	 * Same result as a load with no info, but the pending item is cleared before its fields are filled.
	 */
	@Override public final void run() {
		// 3: progress dialog, 2: track info dialog
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.clearPendingTrackInfoItem();
		owner.trackInfoTitle = item.title;
		// Artist, album, year and trackInfoShoutcast are blanked so no values from an earlier
		// track appear.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
