/*
 * Shows dialog 2 on Radio131095 for an AudioItem without any fetched tags. It clears the task and
 * the pending item first, then writes all six trackInfo fields so nothing from an earlier track
 * remains. It resets the scroll and sets showingTrackInfo before showDialog(2).
 */
package com.fenvetor.maryland;

final class Radio131095NoInfoRunnable implements Runnable
{
	final Radio131095 radio;
	final AudioItem item;
	
	Radio131095NoInfoRunnable(Radio131095 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed and the pending item cleared before the fields are filled. Only the
		// item's title and description are shown.
		this.radio.removeDialog(3);

		this.radio.clearTrackInfoTask();

		this.radio.clearPendingTrackInfoItem();
		
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		
		// always clear shoutcast field
		this.radio.trackInfoShoutcast = "";
		
		this.radio.trackInfoDescription = this.item.description;
		
		this.radio.resetTrackInfoScroll();
		this.radio.showingTrackInfo = true;
		
		this.radio.showDialog(2);
	}
}
