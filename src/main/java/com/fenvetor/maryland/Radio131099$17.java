package com.fenvetor.maryland;

final class Radio131099$17 implements Runnable {
	final Radio131099 radio;
	final AudioItem item;
	
	Radio131099$17(Radio131099 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoFlags();
		radio.clearTrackInfoViews();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
