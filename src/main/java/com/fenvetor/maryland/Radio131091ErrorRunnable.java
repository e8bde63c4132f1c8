/*
 * Works from the activity alone, which owns dialog 3 and serves as the toast's context. The
 * message comes from the unable_to_get_track_info string.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of dialog 2 when track info cannot be fetched.
 */
final class Radio131091ErrorRunnable implements Runnable {
    final Radio131091 radio;

    Radio131091ErrorRunnable(Radio131091 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
