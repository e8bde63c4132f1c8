/*
 * Runnable for a failed track-info fetch. It removes dialog 3 from the activity and shows a long
 * unable_to_get_track_info toast, using the activity as the context.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131085ErrorRunnable implements Runnable {

    final Radio131085 radio;

    Radio131085ErrorRunnable(Radio131085 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
