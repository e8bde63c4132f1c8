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
        // The duration argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio131075 outer;
}
