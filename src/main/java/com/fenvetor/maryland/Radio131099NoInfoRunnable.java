/*
 * Shows dialog 2 on Radio131099 from an AudioItem alone. After the task and the pending item are
 * cleared, title and description come from the item and the other four fields are blanked.
 */
package com.fenvetor.maryland;

final class Radio131099NoInfoRunnable implements Runnable {
	final Radio131099 radio;
	final AudioItem item;
	
	Radio131099NoInfoRunnable(Radio131099 radio, AudioItem item) {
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
