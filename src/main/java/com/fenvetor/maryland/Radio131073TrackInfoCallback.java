/*
 * TrackInfoCallback that writes one item's lookup result into the Radio131073 track-info fields
 * and then shows dialog 2. The item always supplies title and description.
 */
package com.fenvetor.maryland;

final class Radio131073TrackInfoCallback implements TrackInfoCallback {
	final Radio131073 radio;
	final AudioItem item;

	Radio131073TrackInfoCallback(Radio131073 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Removes dialog 3, fills the fields from item and trackInfo, then shows dialog 2. A null
	 * trackInfo blanks artist, album and year.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// Shoutcast is emptied whether or not trackInfo is null, and description always comes from
		// item.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		// The pending item is cleared after the flag is set.
		radio.clearPendingTrackInfoItem();
		radio.showDialog(2);
	}
}
