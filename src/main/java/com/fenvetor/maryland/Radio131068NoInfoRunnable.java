/*
 * Runnable that opens dialog 2 for an item when no track data is used. Title and description come
 * from the item, and every other track field is set to an empty string.
 */
package com.fenvetor.maryland;

final class Radio131068NoInfoRunnable implements Runnable
{
	final Radio131068 radio;
	final AudioItem item;

	Radio131068NoInfoRunnable(Radio131068 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{		
		// Same steps as the metadata callback, with no track data. Only title and description come
		// from the item.
		radio.removeDialog(3);
		
		radio.clearTrackInfoTask();

		// Here access$5400 runs before the fields are set, not after as in the metadata callback.
		radio.clearPendingTrackInfoItem();

		radio.trackInfoTitle = item.title;
		
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.description;

		radio.resetTrackInfoScroll();

		// Set before showDialog(2), so the flag already reads true when that call runs.
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
}
