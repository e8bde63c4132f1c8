/*
 * Copies a finished track lookup, or its absence, into the Radio131076 activity's track fields and
 * then opens dialog 2. Title and description always come from the captured item. Artist, album and
 * year come from the result only when one arrived.
 */
package com.fenvetor.maryland;

final class Radio131076TrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Radio131076 radio;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is dismissed before the fields are filled and dialog 2 is shown.
		radio.removeDialog(3);

		// Cleared first so no value from the previous track remains.
		radio.clearTrackInfoTask();

		radio.trackInfoTitle = item.title;

		// These will be "" if not available:
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}

		// trackShoutcast is never filled on this path, whatever the lookup returned.
		radio.trackShoutcast =
			"";

		radio.trackDescription =
			item.description;

		// Called only after every field is assigned, so the dialog opens at the top.
		radio.resetTrackInfoScroll();

		radio.showingTrackInfo = true;
		// Runs after showingTrackInfo is set to true.
		radio.clearPendingTrackInfoItem();
		radio.showDialog(2);
	}

	Radio131076TrackInfoCallback(Radio131076 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}
}
