/*
 * Writes a TrackInfoCallback result for one AudioItem into Radio131096's trackInfo fields and then
 * shows dialog 2. The task reference is cleared first and the pending item last, after every field
 * is set.
 */
package com.fenvetor.maryland;

final class Radio131096TrackInfoCallback implements TrackInfoCallback {
	final Radio131096 radio;
	final AudioItem item;

	Radio131096TrackInfoCallback(Radio131096 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Removes dialog 3 before filling the fields and showing dialog 2.
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank instead of null. Title and description
		// always come from the item.
		if (trackInfo != null) {
			// The tag values can still be null, since TrackInfo keeps a missing tag as null; only
			// a null result becomes empty strings.
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.clearPendingTrackInfoItem();
		radio.showDialog(2);
	}
}
