package com.fenvetor.maryland;

/**
 * Shows the track info dialog using only the item's own title and description.
 */
final class Radio131084$17 implements Runnable
{

	final Radio131084 radio;

	final AudioItem item;

	Radio131084$17(Radio131084 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run ()
	{
		// Remove dialog 3 before showing the track info dialog (2):
		this.radio.removeDialog (3);
		Radio131084.clearTrackInfo (this.radio);
		// Unlike TrackInfoLoadCallback, the dialog is refreshed here before the fields are filled.
		Radio131084.refreshTrackInfoDialog (this.radio);

		// Only the chosen item's title and description are shown:
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		// Update views with these values, then display the dialog:
		Radio131084.updateTrackInfoViews (this.radio);

		this.radio.showingTrackInfo = true;
		this.radio.showDialog (2);
	}
}
