/*
 * Failure handler for Radio131098's track-info lookup, with the activity as the toast's Context.
 * Its run works on a dialog, so it has to run on the UI thread.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131098ErrorRunnable implements Runnable {
    final Radio131098 radio;

    Radio131098ErrorRunnable(Radio131098 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
