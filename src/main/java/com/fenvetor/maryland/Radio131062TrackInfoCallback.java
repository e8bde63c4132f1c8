/*
 * Turns a finished TrackInfo lookup into the screen's track info dialog. It clears the task
 * reference and writes the title and description from the captured item, and artist, album and
 * year from the result. It then empties the shoutcast field, resets the scroll, marks the dialog
 * as showing and clears the pending item before calling showDialog(2).
 */
package com.fenvetor.maryland;

final class Radio131062TrackInfoCallback implements TrackInfoCallback
{
	final Radio131062 radio;
	final AudioItem item;

	Radio131062TrackInfoCallback(final Radio131062 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, but with artist, album and year cleared so values
		// from an earlier track are not shown.
		if(result != null)
		{
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;			
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.clearPendingTrackInfoItem();
		radio.showDialog(2);						
	}
}
