/*
 * Used when an item's details cannot be read. It fills the Radio131079 activity's track-info
 * fields from the item alone and opens dialog 2.
 */
package com.fenvetor.maryland;

final class Radio131079NoInfoRunnable
	implements Runnable
{
	final Radio131079 radio;
	final AudioItem item;

	Radio131079NoInfoRunnable(Radio131079 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows the track info dialog with only the item's title and description, and every
		// looked-up field left blank.
		radio.removeDialog(3);
		// The task and pending-item references are both cleared before any field is written, so no
		// earlier lookup is still referenced.
		radio.clearTrackInfoTask();
		radio.clearPendingTrackInfoItem();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
