/*
 * Posted when metadata cannot be read. Before writing, it forgets the in-flight task and pending
 * item. Afterwards it resets the scroll and sets showingTrackInfo, so dialog 2 opens at the top
 * for this item.
 */
package com.fenvetor.maryland;

/**
 * Shows the same track info dialog using only the item's title and description, with every other
 * field blank.
 */
final class Radio131065NoInfoRunnable implements Runnable
{
	final Radio131065 outer;
	final AudioItem item;

	Radio131065NoInfoRunnable(Radio131065 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoTask();
		this.outer.clearPendingTrackInfoItem();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.resetTrackInfoScroll();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
