/*
 * TrackInfoCallback that writes one item's title and description, plus the lookup's artist, album
 * and year, into Radio131071 and then shows dialog 2. Shoutcast is always emptied.
 */
package com.fenvetor.maryland;

final class Radio131071TrackInfoCallback implements TrackInfoCallback {

	final Radio131071 owner;
	final AudioItem item;

	Radio131071TrackInfoCallback(Radio131071 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackTitle = item.title;
		// A null result blanks the fields, so values from an earlier track are not shown.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// The fields are set before dialog 2, which shows them.
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		// The pending item is cleared only after the fields and flag are set, the reverse of the
		// order in the no-info runnable.
		owner.clearPendingTrackInfoItem();
		owner.showDialog(2);
	}
}
