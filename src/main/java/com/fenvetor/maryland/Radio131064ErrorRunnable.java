/*
 * A Runnable bound to one screen and posted when a track info lookup fails. It reports the failure
 * instead of opening the info dialog.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131064ErrorRunnable
 implements Runnable
{

    final Radio131064 radio;

    Radio131064ErrorRunnable(Radio131064 radio131064)
    {
        radio = radio131064;
    }

    /**
     * Dismisses dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG. The track info
     * fields are left as they were.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
