/*
 * Runnable that reports a failed track-info lookup for Radio131072 by dropping dialog 3 and
 * showing a long toast. It changes no track fields, so whatever the activity held before stays in
 * place.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

/**
 * Our track info error task.
 */
final class Radio131072ErrorRunnable implements Runnable
{
    // ======================================
    // Fields
    // ======================================
    
    final Radio131072 radio;
    
    // ======================================
    // constructors
    // ======================================
    
    /**
     * Create a new TrackInfoErrorTask for the specified parent 
     * Radio131072.
     * 
     * @param radio the parent Radio131072 for the task 
     */
    Radio131072ErrorRunnable(Radio131072 radio)
    {
        // radio is also the Context passed to Toast.makeText.
        this.radio = radio;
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
        // The dialog is removed before the toast. Toast.makeText needs a thread with a Looper, so
        // this must run on the UI thread.
        this.radio.removeDialog(3);

        // R.string.unable_to_get_track_info is a resource id, so Toast.makeText looks the text up
        // through radio as the Context.
        Toast.makeText(
            this.radio, 
            R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
    } // end run()

} // end TrackInfoErrorTask
