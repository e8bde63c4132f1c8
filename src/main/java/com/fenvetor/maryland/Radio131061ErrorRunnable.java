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
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
