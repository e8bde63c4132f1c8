/*
 * Runnable that reports a failed track-info lookup on its activity: it removes dialog 3 and shows
 * a long toast.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131066ErrorRunnable implements Runnable {
    final Radio131066 owner;
    
    Radio131066ErrorRunnable(Radio131066 radio)
    {
        super();
	owner = radio;
    }

    @Override
    public final void run()
    {
	owner.removeDialog(3);
	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
