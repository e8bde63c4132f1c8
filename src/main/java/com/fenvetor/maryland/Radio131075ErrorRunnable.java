/*
 * Runnable that, on a failed Radio131075 track-info lookup, removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131075ErrorRunnable
    implements Runnable
{

    Radio131075ErrorRunnable(Radio131075 radio131075)
    {
        super();
        outer = radio131075;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio131075 outer;
}
