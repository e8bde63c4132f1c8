package com.fenvetor.maryland;

final class Radio131099$16 implements TrackInfoCallback {
	final Radio131099 radio;
	final AudioItem item;
	
	Radio131099$16(Radio131099 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		// A null result still shows dialog 2 with the item's own title and description.
		radio.removeDialog(3);
		radio.clearTrackInfoFlags();
		radio.trackTitle = item.title;
		if (ti != null) {
			radio.trackArtist = ti.artist;
			radio.trackAlbum = ti.album;
			radio.trackYear = ti.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.clearTrackInfoViews();
		radio.showDialog(2);
	}
}
