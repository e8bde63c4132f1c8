/*
 * Runs on the Radio131077 activity when track details cannot be fetched, and replaces dialog 3
 * with a long toast saying the track info is unavailable.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131077ErrorRunnable implements Runnable {
    final Radio131077 radio;

    Radio131077ErrorRunnable(Radio131077 radio131077) {
        this.radio = radio131077;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Dialog 3 is closed before the error is shown.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
