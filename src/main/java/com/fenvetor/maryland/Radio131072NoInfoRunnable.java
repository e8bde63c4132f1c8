/*
 * Runnable that fills the Radio131072 track-info fields for one item without any looked-up data,
 * then opens dialog 2. Only title and description carry values. Artist, album, year and shoutcast
 * are set to empty strings, so nothing from an earlier track remains.
 */
package com.fenvetor.maryland;

/**
 * Our fallback track info task.
 */
final class Radio131072NoInfoRunnable implements Runnable
{
    // ======================================
    // Fields
    // ======================================
    
    final Radio131072 radio;
    /**
     * Item whose title and description are shown; none of its other data is read.
     */
    final AudioItem item;
    
    // ======================================
    // constructors
    // ======================================
    
    /**
     * Create a new FallbackTrackInfoTask
     * 
     * @param radio the parent Radio131072
     * @param item the AudioItem
     */
    Radio131072NoInfoRunnable(Radio131072 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    } // end constructor
    
    // ======================================
    // Interface Methods
    // ======================================
    
    /*
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run()
    {
        // This fills the same fields as TrackInfoLoadCallback, but only with the item's title and
        // description. Every other field is empty, and the same dialog is shown.
        this.radio.removeDialog(3);
        // The track-info task and pending item are both cleared before any field is written,
        // whereas the load callback clears the pending item last.
        this.radio.clearTrackInfoTask();
        this.radio.clearPendingTrackInfoItem();

        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;

        this.radio.resetTrackInfoScroll();
        // The flag is set before showDialog(2).
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    } // end run()
    
} // end Radio131072NoInfoRunnable class
