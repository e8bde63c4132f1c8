/*
 * Shows the info dialog from the item alone. After dialog 3 is removed and the task and pending
 * item are cleared, title and description are copied and the other fields emptied. Scroll is then
 * reset and trackInfoShowing set before dialog 2.
 */
package com.fenvetor.maryland;

final class Radio131094NoInfoRunnable implements Runnable{
	final Radio131094 radio;
	final AudioItem item;

	Radio131094NoInfoRunnable (Radio131094 paramRadio, AudioItem item){
		this.radio = paramRadio;
		this.item = item;
	}
	@Override
	public final void run(){
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		radio.clearPendingTrackInfoItem();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoYear = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}
}
