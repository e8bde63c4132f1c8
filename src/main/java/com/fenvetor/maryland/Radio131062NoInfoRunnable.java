/*
 * Fallback run when no metadata can be read. It drops the in-flight task and pending item, writes
 * the fields, then resets the scroll and marks the dialog as showing, so dialog 2 opens at the top
 * with the item's own text.
 */
package com.fenvetor.maryland;

/**
 * Shows the track dialog with only the item's title and description, clearing artist, album, year
 * and shoutcast.
 */
final class Radio131062NoInfoRunnable implements Runnable
{
	final Radio131062 radio;
	final AudioItem item;

	Radio131062NoInfoRunnable(final Radio131062 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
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
