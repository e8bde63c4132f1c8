/*
 * Copies a finished track lookup into the Radio131079 activity's track-info fields and shows
 * dialog 2. Title and description come from the captured item, and artist, album and year come
 * from the result.
 */
package com.fenvetor.maryland;

final class Radio131079TrackInfoCallback
	implements TrackInfoCallback
{
	final Radio131079 radio;
	final AudioItem item;

	Radio131079TrackInfoCallback(Radio131079 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Removes the dialog with id 3 before showing the track info dialog, id 2. When info is
		// null, artist, album and year are shown blank.
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		radio.trackInfoTitle = item.title;
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// trackInfoShoutcast is always blank on this path.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Scroll 0 opens the new details at the top.
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.clearPendingTrackInfoItem();
		radio.showDialog(2);
	}
}
