/*
 * Callback run when a TrackInfo load ends for one item. It closes dialog 3, releases the task,
 * writes all six trackInfo fields on the radio from the item and from the result, resets the
 * scroll and opens dialog 2. It fills the same fields as Radio131084NoInfoRunnable, differing only
 * in taking artist, album and year from the loaded metadata.
 */
package com.fenvetor.maryland;

/**
 * Shows the track info dialog once loading ends. A null result still shows the item's title and
 * description, with empty artist, album and year.
 */
final class Radio131084TrackInfoCallback implements TrackInfoCallback
{

	final Radio131084 radio;

	final AudioItem item;

	Radio131084TrackInfoCallback(Radio131084 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (final TrackInfo trackInfo)
	{
		// Remove dialog 3 before showing the track info dialog (2):
		this.radio.removeDialog (3);

		// The finished task is let go first.
		this.radio.clearTrackInfoTask ();

		// Title and description come from the item; artist, album and year from the track info, if any:
		this.radio.trackInfoTitle = this.item.title;
		// Null means the load produced nothing, so empty strings replace any values left from an
		// earlier track.
		if (trackInfo != null)
		{
			// Values are copied as they are, so a null member of trackInfo reaches the radio as
			// null.
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		// Always empty for track info loaded this way.
		this.radio.trackInfoShoutcast = "";

		// Set the description, if any, to be displayed at the bottom of the dialog:
		this.radio.trackInfoDescription = this.item.description;

		// The dialog opens scrolled to the top:
		this.radio.resetTrackInfoScroll ();

		// The pending item is done with; display or refresh the dialog:
		this.radio.showingTrackInfo = true;
		this.radio.clearPendingTrackInfoItem ();
		// showingTrackInfo is set before the dialog is shown.
		this.radio.showDialog (2);
	}
}
