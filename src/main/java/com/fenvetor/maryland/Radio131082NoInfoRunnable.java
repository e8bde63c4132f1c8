/*
 * The fallback for an item whose track details could not be obtained on the Radio131082 activity.
 * It drops the task reference, fills the fields from the item and opens dialog 2.
 */
package com.fenvetor.maryland;

/**
 * Shows the item's own title and description with every other field blank, swapping dialog 3 for
 * dialog 2.
 */
final class Radio131082NoInfoRunnable implements Runnable {

	final Radio131082 outer;
	final AudioItem item;
	
	Radio131082NoInfoRunnable (Radio131082 radio131082, AudioItem audioitem) {
		outer = radio131082;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		// Called before showingTrackInfo is set, unlike the loaded-info callback, which sets it
		// first.
		outer.clearPendingTrackInfoItem();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The scroll is reset so the dialog opens at the top.
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
