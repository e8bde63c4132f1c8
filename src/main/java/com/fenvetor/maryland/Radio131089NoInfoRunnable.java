/*
 * Runnable bound to an activity and an item. It clears the running task and the pending item
 * before writing anything. It copies title and description from the item, blanks artist, album,
 * year and shoutcast, then resets scroll and sets showingTrackInfo before dialog 2 opens.
 */
package com.fenvetor.maryland;

/**
 * Shows dialog 2 for an item with no fetched metadata: only the title and description, with every
 * other field empty.
 */
final class Radio131089NoInfoRunnable implements Runnable {
                final Radio131089 radio;
				final AudioItem item;
                public Radio131089NoInfoRunnable(Radio131089 radio, AudioItem item) {
                        this.radio = radio;
						this.item = item;
                }
                @Override
                public final void run() {
                        // Closes dialog 3 before dialog 2 is shown.
                        radio.removeDialog(3);
                        radio.clearTrackInfoTask();
                        // Cleared here before the fields, whereas the TrackInfoCallback clears it
                        // only just before showDialog.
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
