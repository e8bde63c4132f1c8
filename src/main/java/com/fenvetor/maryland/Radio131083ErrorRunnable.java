/*
 * Ends a failed track lookup on the Radio131083 activity by removing dialog 3 and showing a long
 * unable-to-get-track-info toast.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131083ErrorRunnable implements Runnable
{
    final Radio131083 activity;
    
    Radio131083ErrorRunnable(final Radio131083 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
