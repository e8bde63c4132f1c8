/*
 * Applies a finished track lookup to the Radio131081 activity by writing the track-info fields.
 */
package com.fenvetor.maryland;

final class Radio131081TrackInfoCallback implements TrackInfoCallback {
	final Radio131081 owner;
	final AudioItem item;
	Radio131081TrackInfoCallback(final Radio131081 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	/**
	 * Shows the track info dialog in place of the progress dialog. Title and description always
	 * come from the item.
	 */
	@Override public final void onTrackInfo(TrackInfo info) {
		// 3: progress dialog, 2: track info dialog
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year rather than keeping values from an earlier
		// track.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// trackInfoShoutcast is always blank here, whatever the result holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Scroll 0 so the details open at the top.
		owner.resetTrackInfoScroll();
		// Set before the pending item is cleared and the dialog shown.
		owner.showingTrackInfo = true;
		owner.clearPendingTrackInfoItem();
		owner.showDialog(2);
	}
}
