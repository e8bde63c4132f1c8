/*
 * Lets the Radio131083 activity show dialog 2 for an item with no lookup result. It removes dialog
 * 3 and clears the task and pending-item references first, then writes the fields.
 */
package com.fenvetor.maryland;

/**
 * Fallback that shows only the item's title and description, with the other fields blanked before
 * showDialog(2).
 */
final class Radio131083NoInfoRunnable implements Runnable
{
    final AudioItem audioItem;
    final Radio131083 activity;
    
    Radio131083NoInfoRunnable(final Radio131083 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.clearPendingTrackInfoItem();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        // Scroll 0 so the details open at the top.
        this.activity.resetTrackInfoScroll();
        // Set only after every field holds the item's values.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
