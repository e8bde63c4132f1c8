/*
 * Runnable that opens dialog 2 for one item without looked-up data. On Radio131071 the fields are
 * named trackTitle, trackArtist and so on.
 */
package com.fenvetor.maryland;

final class Radio131071NoInfoRunnable implements Runnable {
	
	Radio131071NoInfoRunnable(Radio131071 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows the item's own title and description. The lookup fields are cleared so values from an
	 * earlier track are not kept.
	 */
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.clearPendingTrackInfoItem();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.resetTrackInfoScroll();
		// The flag is set before showDialog(2), so it is already true when that call runs.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	private final AudioItem item;
	private final Radio131071 owner;
}
