/*
 * Failure path for Radio131097's track info: run drops dialog 3 and then shows a long toast, so it
 * has to run on the UI thread.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

class Radio131097ErrorRunnable
        implements Runnable
{
    final Radio131097 radio;

    Radio131097ErrorRunnable(Radio131097 radio)
    {
        this.radio = radio;
    }

    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
