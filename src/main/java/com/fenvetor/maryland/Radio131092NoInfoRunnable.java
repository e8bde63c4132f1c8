/*
 * Runnable bound to an activity and an item. Dialog 3 is removed and the task and pending item are
 * cleared. Title and description are copied from the item and the other four fields are emptied,
 * then scroll is reset and showingTrackInfo is set before dialog 2 is shown.
 */
package com.fenvetor.maryland;

/**
 * Fallback that shows only the item's title and description, with the other fields blank.
 */
final class Radio131092NoInfoRunnable implements Runnable {
	final Radio131092 radio;
	final AudioItem item;

	Radio131092NoInfoRunnable(Radio131092 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfoTask();
		// Here the pending item is cleared before the fields are set, the reverse of the order in the
		// TrackInfoCallback version.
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
