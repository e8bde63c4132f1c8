/*
 * Finishes a track lookup for the Radio131080 activity. It removes dialog 3, drops the task
 * reference, fills the six track-info fields and opens dialog 2. Title and description always come
 * from f_item.
 */
package com.fenvetor.maryland;

final class Radio131080TrackInfoCallback implements TrackInfoCallback {
	final Radio131080 f_outer;
	final AudioItem f_item;
	
	Radio131080TrackInfoCallback (Radio131080 outer, AudioItem item) {
		f_outer = outer;
		f_item = item;
	}
	@Override
	public void onTrackInfo (TrackInfo track) {
		// Dialog 3 is removed before dialog 2 is shown.
		f_outer.removeDialog (3);
		f_outer.clearTrackInfoTask();
		f_outer.trackInfoTitle = f_item.title;
		// A null track clears artist, album and year to empty strings so values from an earlier
		// track are not shown.
		if (track != null) {
			f_outer.trackInfoArtist = track.artist;
			f_outer.trackInfoAlbum = track.album;
			f_outer.trackInfoYear = track.year;
		}
		else {
			f_outer.trackInfoArtist = "";
			f_outer.trackInfoAlbum = "";
			f_outer.trackInfoYear = "";
		}
		// The shoutcast field is always blanked here because this callback never supplies it.
		f_outer.trackInfoShoutcast = "";
		f_outer.trackInfoDescription = f_item.description;
		// The scroll returns to 0 so dialog 2 opens at the top of the new details.
		f_outer.resetTrackInfoScroll();
		f_outer.showingTrackInfo = true;
		// The pending item is cleared only after the flag is set and before the dialog opens.
		f_outer.clearPendingTrackInfoItem();
		f_outer.showDialog (2);
	}
}
