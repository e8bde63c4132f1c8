package com.fenvetor.maryland;

final class Radio131094$17 implements Runnable{
	final Radio131094 radio;
	final AudioItem item;

	Radio131094$17 (Radio131094 paramRadio, AudioItem item){
		this.radio = paramRadio;
		this.item = item;
	}
	@Override
	public final void run(){
		radio.removeDialog(3);
		Radio131094.access$5200(radio);
		Radio131094.access$5400(radio);
		radio.infoStationName = item.name;
		radio.infoArtist = "";
		radio.infoTitle = "";
		radio.infoAlbum = "";
		radio.infoComment = "";
		radio.infoUrl = item.url;
		Radio131094.access$5000(radio);
		radio.trackInfoDialogShown = true;
		radio.showDialog(2);
	}
}
