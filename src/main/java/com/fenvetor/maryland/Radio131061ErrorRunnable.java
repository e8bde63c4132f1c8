/*
 * Posted when a track info lookup fails. It removes dialog 3 from the given screen and shows a
 * long error toast.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131061ErrorRunnable implements Runnable {
    final Radio131061 radio;

    Radio131061ErrorRunnable(Radio131061 radio) {
        this.radio = radio;
    }

    @Override
    final public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
