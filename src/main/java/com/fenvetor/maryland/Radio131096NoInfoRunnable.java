/*
 * Fills Radio131096's track-info fields from the AudioItem alone, with title and description from
 * the item and the other four blanked, and then shows dialog 2.
 */
package com.fenvetor.maryland;

final class Radio131096NoInfoRunnable implements Runnable {
	final Radio131096 radio;
	final AudioItem item;

	Radio131096NoInfoRunnable(Radio131096 radio, AudioItem item) {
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
		// Set before showDialog(2), the same order as the loaded-result callback.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
