package com.fenvetor.maryland;

/**
 * Shows the same fields as a null track-info result, but addTrackInfoLastUiFinish runs before the
 * fields are set.
 */
final class Radio131086$17 implements Runnable {

	final Radio131086 radio;
	final AudioItem item;

	Radio131086$17(Radio131086 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.removePlayerNotification();
		radio.addTrackInfoLastUiFinish();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.addPlayerNotification();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
