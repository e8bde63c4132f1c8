/*
 * Runnable that reports a failed track-info lookup for Radio131069, which also serves as the
 * Context for the long toast.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131069ErrorRunnable implements Runnable {
    final Radio131069 radio;

    Radio131069ErrorRunnable(Radio131069 radio) {
        this.radio = radio;
    }

    /**
     * Only removes dialog 3 and shows a toast. No track-info fields are changed.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
