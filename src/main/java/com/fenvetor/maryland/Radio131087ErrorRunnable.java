/*
 * Failure handler written as a Runnable for the activity. It takes down dialog 3 and shows a long
 * unable_to_get_track_info toast, with the activity as the toast's context.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131087ErrorRunnable implements Runnable
{
    final Radio131087 outer;

    Radio131087ErrorRunnable(Radio131087 radio)
    {
        outer = radio;
    }

    @Override
    public final void run()
    {
        // Closes the dialog with ID 3 and shows a long toast instead of the info dialog.
        outer
                .removeDialog(3);
        Toast
                .makeText(
                        outer,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG)
                .show();
    }
}
