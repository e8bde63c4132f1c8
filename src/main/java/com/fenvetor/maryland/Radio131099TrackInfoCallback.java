/*
 * Writes a TrackInfoCallback result for the bound AudioItem into Radio131099's trackInfo fields,
 * clearing the task first and the pending item last, and then shows dialog 2.
 */
package com.fenvetor.maryland;

final class Radio131099TrackInfoCallback implements TrackInfoCallback {
	final Radio131099 radio;
	final AudioItem item;
	
	Radio131099TrackInfoCallback(Radio131099 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		// A null result still shows dialog 2 with the item's own title and description.
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		radio.trackInfoTitle = item.title;
		if (ti != null) {
			// TrackInfo keeps a missing tag as null, so these can still be null; only a null
			// result becomes empty strings.
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.clearPendingTrackInfoItem();
		radio.showDialog(2);
	}
}
