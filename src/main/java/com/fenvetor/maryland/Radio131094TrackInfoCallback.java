/*
 * Applies a TrackInfo result for the captured item. Dialog 3 is removed and the task cleared.
 * Title and description come from the item, and artist, year and album come from a non-null result
 * or become empty strings. Shoutcast is emptied, and after the scroll reset and trackInfoShowing
 * flag the pending item is cleared and dialog 2 shown.
 */
package com.fenvetor.maryland;

final class Radio131094TrackInfoCallback implements TrackInfoCallback{
	final Radio131094 radio;
	final AudioItem item;
	
	Radio131094TrackInfoCallback (Radio131094 paramRadio, AudioItem item){
		this.radio = paramRadio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo paramShoutcastTrackInfo){
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		radio.trackInfoTitle = item.title;
		if (paramShoutcastTrackInfo != null) {
			radio.trackInfoArtist = paramShoutcastTrackInfo.artist;
			radio.trackInfoYear = paramShoutcastTrackInfo.year;
			radio.trackInfoAlbum = paramShoutcastTrackInfo.album;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoYear = "";
			radio.trackInfoAlbum = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.trackInfoShowing = true;
		radio.clearPendingTrackInfoItem();
		radio.showDialog(2);
	}
}
