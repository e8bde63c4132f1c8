/*
 * Shows a Radio131078 item's details without a lookup result. It drops the activity's task and
 * pending-item references first, then fills the fields, resets the scroll and opens dialog 2.
 */
package com.fenvetor.maryland;

/**
 * Shows dialog 2 with only the item's title and description. All other track-info fields are
 * blanked.
 */
final class Radio131078NoInfoRunnable implements Runnable {

	final Radio131078 radio;
	
	final AudioItem item;

	Radio131078NoInfoRunnable(Radio131078 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		radio.clearPendingTrackInfoItem();
					
		radio.trackInfoTitle = item.title;
		
		// Blanks artist, album, year and ShoutCast info
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll returns to 0 so the dialog opens at its top.
		radio.resetTrackInfoScroll();	

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
