package com.fenvetor.maryland;

final class Radio131094$16 implements TrackInfoCallback{
	final Radio131094 radio;
	final AudioItem item;
	
	Radio131094$16 (Radio131094 paramRadio, AudioItem item){
		this.radio = paramRadio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo paramShoutcastTrackInfo){
		radio.removeDialog(3);
		Radio131094.access$5200(radio);
		radio.infoStationName = item.name;
		if (paramShoutcastTrackInfo != null) {
			radio.infoArtist = paramShoutcastTrackInfo.artist;
			radio.infoTitle = paramShoutcastTrackInfo.title;
			radio.infoAlbum = paramShoutcastTrackInfo.album;
		}
		else {
			radio.infoArtist = "";
			radio.infoTitle = "";
			radio.infoAlbum = "";
		}
		radio.infoComment = "";
		radio.infoUrl = item.url;
		Radio131094.access$5000(radio);
		radio.trackInfoDialogShown = true;
		Radio131094.access$5400(radio);
		radio.showDialog(2);
	}
}
