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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
