package com.fenvetor.maryland;

/**
 * Stream metadata task callback.
 */
final class Radio131072StreamCallback implements StreamMetadataTask.Callback
{
    // ======================================
    // Fields
    // ======================================
    
    final Radio131072 radio;
    /**
     * This is the item whose stream metadata was requested. It is handed back to radio with the
     * result.
     */
    final AudioItem item;
    
    // ======================================
    // constructors
    // ======================================
    
    /**
     * Create a new StreamMetadataCallback.
     * 
     * @param radio the parent Radio131072
     * @param item the AudioItem
     */
    Radio131072StreamCallback(Radio131072 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    } // end constructor
    
    // ======================================
    // Interface Methods
    // ======================================
    
    /*
     * @see StreamMetadataTask.Callback#onTrackInfo(TrackInfo2)
     */
    @Override
    public final void onTrackInfo(final TrackInfo2 metadata)
    {
        // The stored item is passed along with the metadata, so the result stays tied to the item
        // that was requested.
        Radio131072.access$3100(this.radio, this.item, metadata);
    } // end onTrackInfo()
    
    /*
     * @see StreamMetadataTask.Callback#onError(java.lang.String, int)
     */
    @Override
    public final void onError(final String html, final int statusCode)
    {
        switch (statusCode)
        {
        // Only status codes -3 and -1 record the returned html in radio.lastBadHtml, and every
        // other code is ignored. Both cases fall through into the empty default.
        case -3:
        case -1:
            this.radio.lastBadHtml = html;
            
        default:
            // nothing
            
        } // end switch
        
        return;
    } // end onError()
    
} // end Radio131072StreamCallback class
