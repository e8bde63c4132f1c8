/*
 * Handles a finished TrackInfo lookup for the captured item. Dialog 3 is removed and the task
 * cleared before the fields are written, and trackInfoShoutcast is always emptied. After the
 * scroll reset and the showingTrackInfo flag, the pending item is cleared.
 */
package com.fenvetor.maryland;

/**
 * Fills the track-info fields from the item and optional trackInfo. A null trackInfo leaves
 * artist, album and year empty.
 */
final class Radio131092TrackInfoCallback implements TrackInfoCallback {
	final Radio131092 radio;
	final AudioItem item;

	Radio131092TrackInfoCallback(Radio131092 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfoTask();
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// Emptied for every result, because only artist, album and year are read from trackInfo.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.resetTrackInfoScroll();
		this.radio.showingTrackInfo = true;
		this.radio.clearPendingTrackInfoItem();
		// Dialog 3 is removed and all fields are set before dialog 2 is shown.
		this.radio.showDialog(2);
	}
}
