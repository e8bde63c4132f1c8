/*
 * Handles a completed TrackInfo lookup for the captured item. Dialog 3 is removed and the lookup
 * task cleared first. Title and description always come from the item, artist, album and year come
 * from the result when it is non-null, and trackInfoShoutcast is always emptied. Scroll is then
 * reset, showingTrackInfo set, the pending item cleared and dialog 2 shown.
 */
package com.fenvetor.maryland;

/**
 * Fills the activity's track-info fields for one item, then closes dialog 3 and shows dialog 2.
 */
final class Radio131089TrackInfoCallback implements TrackInfoCallback {
                final Radio131089 radio;
				final AudioItem item;
                public Radio131089TrackInfoCallback(Radio131089 radio, AudioItem item) {
                        this.radio = radio;
						this.item = item;
                }
                @Override
                public final void onTrackInfo(TrackInfo trackInfo) {
                        radio.removeDialog(3);
                        radio.clearTrackInfoTask();
                        radio.trackInfoTitle = item.title;
                        // With no track info, artist, album and year become empty, so the dialog
                        // still shows the item's title and description.
                        if(trackInfo != null) {
                                radio.trackInfoArtist = trackInfo.artist;
                                radio.trackInfoAlbum = trackInfo.album;
                                radio.trackInfoYear = trackInfo.year;
                        } else {
                                radio.trackInfoArtist = "";
                                radio.trackInfoAlbum = "";
                                radio.trackInfoYear = "";
                        }
                        // Always emptied, even when a result arrives, because only artist, album
                        // and year are read from it.
                        radio.trackInfoShoutcast = "";
                        radio.trackInfoDescription = item.description;
                        // All fields are set before the scroll position is reset.
                        radio.resetTrackInfoScroll();
                        radio.showingTrackInfo = true;
                        // The pending item is kept until all fields are written and is cleared
                        // just before dialog 2 opens.
                        radio.clearPendingTrackInfoItem();
                        radio.showDialog(2);
                }
}
