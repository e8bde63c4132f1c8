/*
 * Runnable that ends a failed track-info lookup for the activity: it removes dialog 3 and shows a
 * long toast saying the info is unavailable.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131067ErrorRunnable
    implements Runnable
{

    final Radio131067 activity;

    Radio131067ErrorRunnable(Radio131067 radio131067)
    {
        activity = radio131067;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first, as on the success paths.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
