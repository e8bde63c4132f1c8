/*
 * Applies a TrackInfo lookup result to the activity for the captured item. Dialog 3 is removed,
 * and the fields are filled from the item and the optional result. Shoutcast and any missing
 * values become empty strings, and dialog 2 opens with showingTrackInfo already true.
 */
package com.fenvetor.maryland;

final class Radio131086TrackInfoCallback implements TrackInfoCallback {

	final Radio131086 radio;
	final AudioItem item;

	Radio131086TrackInfoCallback(Radio131086 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The info task is cleared before the track-info fields change and the scroll reset after
		// they are set.
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			// A null result still shows dialog 2, with only the title and description filled.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		// The pending item is cleared only after every field and the flag are set.
		radio.clearPendingTrackInfoItem();
		radio.showDialog(2);
	}

}
