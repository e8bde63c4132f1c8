/*
 * Handles the completion of a track lookup for the Radio131082 activity. A null result still opens
 * dialog 2, with only the item's title and description filled.
 */
package com.fenvetor.maryland;

/**
 * Fills the track info from the item plus the loaded details, then swaps dialog 3 for dialog 2.
 */
final class Radio131082TrackInfoCallback implements TrackInfoCallback {

	final Radio131082 outer;
	final AudioItem item;
	
	Radio131082TrackInfoCallback (Radio131082 radio131082, AudioItem audioitem) {
		outer = radio131082;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		// The finished task reference is dropped before the fields change.
		outer.clearTrackInfoTask();
		outer.trackInfoTitle = item.title;
		// With no details loaded, artist, album and year are blanked rather than kept from an
		// earlier track.
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always blank on this path; title and description come from the item, not the loaded
		// details.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The scroll returns to 0 so the new details open at the top.
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		// The pending item is cleared after showingTrackInfo is set.
		outer.clearPendingTrackInfoItem();
		outer.showDialog(2);
	}
}
