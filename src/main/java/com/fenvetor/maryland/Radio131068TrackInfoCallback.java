/*
 * TrackInfoCallback for one item that fills the Radio131068 track-info fields and then opens
 * dialog 2. Title and description always come from the item. Artist, album and year come from the
 * result, or are empty strings when it is null.
 */
package com.fenvetor.maryland;

final class Radio131068TrackInfoCallback implements TrackInfoCallback
{
	final Radio131068 radio;
	final AudioItem item;

	Radio131068TrackInfoCallback(Radio131068 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before the track-info fields are filled and dialog 2 is shown.
		radio.removeDialog(3);
		
		radio.clearTrackInfoTask();

		radio.trackInfoTitle = item.title;

		if(info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			// Null info blanks these fields so values from an earlier track are not shown.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// Always cleared on this path, even when info is present.
		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.description;

		radio.resetTrackInfoScroll();

		// Set before showDialog(2), so the flag is already true while dialog 2 is being created.
		radio.showingTrackInfo = true;
		
		// Unlike the no-info runnable, the pending item is cleared only after the fields and flag
		// are set, just before showDialog(2).
		radio.clearPendingTrackInfoItem();
		
		radio.showDialog(2);
	}
}
