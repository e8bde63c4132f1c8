/*
 * Runnable that opens dialog 2 for one item on Radio131076 without looked-up data.
 */
package com.fenvetor.maryland;

/**
 * Fills the track info dialog with only the item's title and description.
 */
final class Radio131076NoInfoRunnable implements Runnable {
	final AudioItem item;
	final Radio131076 radio;

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.clearTrackInfoTask();
		// Unlike the loaded-info callback, the pending item is cleared before showingTrackInfo becomes
		// true.
		radio.clearPendingTrackInfoItem();

		// Title goes to trackInfoTitle, while the other values go to trackArtist, trackAlbum,
		// trackYear, trackShoutcast and trackDescription, the field names this class uses.
		radio.trackInfoTitle = item.title;

		// These will be "" if not available:
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";

		radio.trackShoutcast =
			"";

		radio.trackDescription =
			item.description;

		radio.resetTrackInfoScroll();

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	Radio131076NoInfoRunnable(Radio131076 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}
}
