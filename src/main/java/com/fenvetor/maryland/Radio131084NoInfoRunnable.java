/*
 * Runnable that shows track info without fetched metadata: it closes dialog 3, releases the
 * running task and pending item, and fills the radio's track-info fields from the item alone
 * before opening dialog 2.
 */
package com.fenvetor.maryland;

/**
 * Shows the track info dialog using only the item's own title and description.
 */
final class Radio131084NoInfoRunnable implements Runnable
{

	final Radio131084 radio;

	final AudioItem item;

	Radio131084NoInfoRunnable(Radio131084 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run ()
	{
		// Remove dialog 3 before showing the track info dialog (2):
		this.radio.removeDialog (3);
		this.radio.clearTrackInfoTask ();
		// Unlike Radio131084TrackInfoCallback, the pending item is cleared here before the fields are filled.
		this.radio.clearPendingTrackInfoItem ();

		// Only the chosen item's title and description are shown:
		this.radio.trackInfoTitle = this.item.title;
		// Empty strings overwrite whatever a previous track left in these fields.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		// Scroll back to the top, then display the dialog:
		this.radio.resetTrackInfoScroll ();

		// The flag is already true by the time dialog 2 is requested.
		this.radio.showingTrackInfo = true;
		this.radio.showDialog (2);
	}
}
