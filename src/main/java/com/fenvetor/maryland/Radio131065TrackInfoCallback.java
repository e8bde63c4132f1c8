/*
 * Turns a TrackInfo result for the captured item into the outer screen's track info dialog. It
 * clears the task before writing the fields. After resetting the scroll and setting
 * showingTrackInfo it clears the pending item, so nothing is recorded as still being fetched when
 * showDialog(2) runs.
 */
package com.fenvetor.maryland;

final class Radio131065TrackInfoCallback implements TrackInfoCallback
{
	final Radio131065 outer;
	final AudioItem item;

	Radio131065TrackInfoCallback(Radio131065 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Closes dialog 3 and fills the track info fields before showDialog(2). A null trackInfo
	 * leaves artist, album and year blank.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoTask();
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for these items.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.resetTrackInfoScroll();
		this.outer.showingTrackInfo = true;
		this.outer.clearPendingTrackInfoItem();
		this.outer.showDialog(2);
	}
}
