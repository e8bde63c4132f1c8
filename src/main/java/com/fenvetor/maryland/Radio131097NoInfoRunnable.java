/*
 * Fallback for Radio131097 that shows an AudioItem's track info without any fetched tags. The
 * constructor binds the activity and the item. run blanks artist, album, year and shoutcast so
 * nothing from an earlier track stays, resets the scroll, and sets showingTrackInfo before
 * showDialog(2).
 */
package com.fenvetor.maryland;

class Radio131097NoInfoRunnable
        implements Runnable
{
    final Radio131097 radio;
    final AudioItem item;

    Radio131097NoInfoRunnable(Radio131097 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description. The task and the pending item are
     * cleared before these fields are filled.
     */
    public final void run()
    {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoTask();
        this.radio.clearPendingTrackInfoItem();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
