/*
 * Dismisses dialog 3 on the given Radio131093 and shows a long toast saying that track information
 * could not be obtained.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131093ErrorRunnable implements Runnable {

    final Radio131093 radio;

    Radio131093ErrorRunnable(Radio131093 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
