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
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
