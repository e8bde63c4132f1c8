/*
 * Runnable that opens the track-info dialog for one item when no lookup data exists. It clears the
 * task and the pending item, and fills only title and description from the item.
 */
package com.fenvetor.maryland;

final class Radio131066NoInfoRunnable implements Runnable {
    final Radio131066 owner;
    final AudioItem item;
    
    Radio131066NoInfoRunnable(Radio131066 radio, AudioItem audioItem)
    {
        super();
	owner = radio;
	item = audioItem;
    }


    @Override
    public final void run()
    {
	owner.removeDialog(3);
	owner.clearTrackInfoTask();
	owner.clearPendingTrackInfoItem();
	owner.trackInfoTitle = item.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.resetTrackInfoScroll();
	owner.showingTrackInfo = true;
	owner.showDialog(2);
    }
}
