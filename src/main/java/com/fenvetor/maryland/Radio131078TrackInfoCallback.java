/*
 * Handles the end of a track lookup for the Radio131078 activity. A null result still opens dialog
 * 2, with artist, album and year blanked, so the user always sees at least the item's title and
 * description.
 */
package com.fenvetor.maryland;

/**
 * Fills the track-info fields once lookup finishes, then removes dialog 3 and shows dialog 2.
 */
final class Radio131078TrackInfoCallback implements TrackInfoCallback {

	final Radio131078 radio;
	
	final AudioItem item;

	Radio131078TrackInfoCallback(Radio131078 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
					
		radio.trackInfoTitle = item.title;
		
		// Sets the artist, album, year
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		// The ShoutCast field is blanked whatever trackInfo holds.
		radio.trackInfoShoutcast = "";
		
		radio.trackInfoDescription = item.description;
		
		// The scroll goes back to 0 so the new track's details open at the top.
		radio.resetTrackInfoScroll();	

		radio.showingTrackInfo = true;
		radio.clearPendingTrackInfoItem();
		radio.showDialog(2);
	}
}
