package com.fenvetor.maryland;

/**
 * The track info loaded callback.
 */
final class Radio131072TrackInfoCallback implements TrackInfoCallback
{
    // ======================================
    // Fields
    // ======================================
    
    final Radio131072 radio;
    /**
     * This is the item whose title and description fill the track info fields.
     */
    final AudioItem item;
    
    // ======================================
    // constructors
    // ======================================
    
    /**
     * Create a new TrackInfoLoadCallback.
     * 
     * @param radio the parent Radio131072
     * @param item the AudioItem
     */
    Radio131072TrackInfoCallback(Radio131072 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    } // end constructor
    
    // ======================================
    // Interface Methods
    // ======================================
    
    /*
     * @see TrackInfoCallback#onTrackInfo(TrackInfo)
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // remove dialog

        this.radio.removeDialog(3);
        Radio131072.access$5200(this.radio);
        // Title and description always come from the item, whatever trackInfo holds.
        this.radio.trackInfoTitle = this.item.title;

        // With no trackInfo, artist, album and year are cleared to empty strings, so no values
        // from an earlier track remain. The shoutcast field is emptied in both cases.
        if (trackInfo != null)
        {
            this.radio.trackInfoArtist =
                trackInfo.artist;
            this.radio.trackInfoAlbum = 
                trackInfo.album;
            this.radio.trackInfoYear = 
                trackInfo.year;
            this.radio.trackInfoShoutcast = "";
        }
        else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoShoutcast = "";
        } // end else

        this.radio.trackInfoDescription = this.item.description;

        Radio131072.access$5000(this.radio);

        // show track info screen

        this.radio.showingTrackInfo = true;

        // showingTrackInfo is already true when dialog 2 is shown.
        Radio131072.access$5400(this.radio);
        this.radio.showDialog(2);
        
    } // end onTrackInfo()
    
} // end Radio131072TrackInfoCallback class
