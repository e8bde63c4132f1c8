/*
 * Track-info callback that takes a result which may be null and fills one activity's track-info
 * fields from that result and the bound item. It then opens dialog 2 in place of dialog 3.
 */
package com.fenvetor.maryland;

final class Radio131066TrackInfoCallback implements TrackInfoCallback {
    final Radio131066 owner;
    final AudioItem item;
    
    Radio131066TrackInfoCallback(Radio131066 radio, AudioItem audioItem)
    {
        super();
	owner = radio;
	item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo executeRetrieveTrackInfo)
    {
	owner.removeDialog(3);
	owner.clearTrackInfoTask();
	owner.trackInfoTitle = item.title;
	// Without track info, artist, album and year are blanked so stale values are not shown. Dialog
	// 3 is removed before dialog 2 is shown.
	if (executeRetrieveTrackInfo != null) {
	    owner.trackInfoArtist = executeRetrieveTrackInfo.artist;
	    owner.trackInfoAlbum = executeRetrieveTrackInfo.album;
	    owner.trackInfoYear = executeRetrieveTrackInfo.year;

	} else {
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	}
	// Shoutcast is blanked on both branches; only artist, album and year come from the result.
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.resetTrackInfoScroll();
	owner.showingTrackInfo = true;
	// The pending item is cleared only after the fields are set, whereas the no-info runnable
	// clears it before them.
	owner.clearPendingTrackInfoItem();
	owner.showDialog(2);
    }
}
