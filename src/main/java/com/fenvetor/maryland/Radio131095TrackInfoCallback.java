/*
 * Puts a TrackInfoCallback result, as UrlInfoTask delivers it (null when reading the tags failed),
 * into Radio131095's trackInfo fields for the item it was built with. It then shows dialog 2,
 * clearing the pending item only after every field is written.
 */
package com.fenvetor.maryland;

final class Radio131095TrackInfoCallback implements TrackInfoCallback
{
	final Radio131095 radio;
	final AudioItem item;
	
	Radio131095TrackInfoCallback(Radio131095 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.radio.removeDialog(3);
		this.radio.clearTrackInfoTask();

		// Title and description always come from the item. Artist, album and year come from info,
		// or are blanked when info is null.
		this.radio.trackInfoTitle = this.item.title;
		
		if(info != null)
		{
			// These can still be null, since TrackInfo keeps a missing tag as null; only a null
			// result is turned into empty strings.
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		// always clear shoutcast field
		this.radio.trackInfoShoutcast = "";
		
		this.radio.trackInfoDescription = this.item.description;

		this.radio.resetTrackInfoScroll();
		// Raised before showDialog(2), so the flag is already true while dialog 2 is being shown.
		this.radio.showingTrackInfo = true;
		this.radio.clearPendingTrackInfoItem();
		
		this.radio.showDialog(2);
	}
}
