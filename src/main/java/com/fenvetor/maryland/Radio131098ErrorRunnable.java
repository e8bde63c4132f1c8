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
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
