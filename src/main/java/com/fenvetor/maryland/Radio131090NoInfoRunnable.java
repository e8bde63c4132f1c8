/*
 * Runnable holding the activity and an item. It drops dialog 3, clears the lookup task and pending
 * item, and copies the item's title and description into the info fields. It blanks artist, album,
 * year and shoutcast, then resets scroll and sets showingTrackInfo before showing dialog 2.
 */
package com.fenvetor.maryland;

/**
 * Shows dialog 2 with only the item's title and description, all other fields blank.
 */
final class Radio131090NoInfoRunnable implements Runnable {
	Radio131090NoInfoRunnable(Radio131090 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio131090 radio;
	final AudioItem item;

	@Override
	public final void run() {
		this.radio.removeDialog(3);

		this.radio.clearTrackInfoTask();
		// Unlike the TrackInfoCallback path, the pending item is cleared before the fields are
		// filled in.
		this.radio.clearPendingTrackInfoItem();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		this.radio.resetTrackInfoScroll();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
