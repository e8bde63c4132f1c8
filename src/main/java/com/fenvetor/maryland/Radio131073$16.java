package com.fenvetor.maryland;

final class Radio131073$16 implements TrackInfoCallback {
	final Radio131073 radio;
	final AudioItem item;

	Radio131073$16(Radio131073 radio, AudioItem item) {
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
		Radio131073.resetTrackInfo(radio);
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

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio131073.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio131073.refreshTrackInfoState(radio);
		radio.showDialog(2);
	}
}
