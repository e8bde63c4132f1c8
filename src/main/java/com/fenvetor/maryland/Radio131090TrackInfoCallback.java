/*
 * Applies a TrackInfo result for the captured item. The item gives title and description, a
 * non-null result gives artist, album and year, and shoutcast is emptied. Then scroll is reset,
 * showingTrackInfo set, the pending item cleared and dialog 2 shown.
 */
package com.fenvetor.maryland;

final class Radio131090TrackInfoCallback implements TrackInfoCallback {
	final Radio131090 radio;
	final AudioItem item;

	Radio131090TrackInfoCallback(Radio131090 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 is shown with the fetched details.
		this.radio.removeDialog(3);

		// The lookup task is cleared before the fields are set.
		this.radio.clearTrackInfoTask();
		this.radio.trackInfoTitle = this.item.title;

		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		this.radio.resetTrackInfoScroll();
		this.radio.showingTrackInfo = true;
		// Cleared only after all fields are written.
		this.radio.clearPendingTrackInfoItem();
		this.radio.showDialog(2);
	}
}
