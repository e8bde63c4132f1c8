package com.fenvetor.maryland;

final class Radio131081NoInfoRunnable implements Runnable {
	final Radio131081 owner;
	final AudioItem item;
	Radio131081NoInfoRunnable(final Radio131081 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	/**
	 * Same result as a load with no info, but the dialog is prepared before its fields are filled.
	 */
	@Override public final void run() {
		// 3: progress dialog, 2: track info dialog
		owner.removeDialog(3);
		Radio131081.resetTrackInfo(owner);
		Radio131081.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio131081.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
