/*
 * Runnable for a failed Radio131070 track-info lookup: it removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131070ErrorRunnable implements Runnable {
    final Radio131070 radio;

    Radio131070ErrorRunnable(Radio131070 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // The progress dialog is closed and no details dialog is shown; the toast is the only
        // feedback.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
