/*
 * Runnable that opens dialog 2 for an item with only its title and description, setting artist,
 * album, year and shoutcast to empty strings.
 */
package com.fenvetor.maryland;

final class Radio131073NoInfoRunnable implements java.lang.Runnable {
	final Radio131073 radio;
	final AudioItem item;

	Radio131073NoInfoRunnable(Radio131073 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and description. Unlike Radio131073TrackInfoCallback, the state
	 * is refreshed before the fields are set.
	 */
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

		// The flag becomes true only after every field is written, just before showDialog(2).
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
