/*
 * Failure path for a track-info fetch that needs only the activity. The toast is built with the
 * activity as its context and the unable_to_get_track_info string, then shown for the long
 * duration.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the track-info dialog. No track-info fields
 * are changed.
 */
final class Radio131089ErrorRunnable implements Runnable {
                final Radio131089 radio;
                public Radio131089ErrorRunnable(Radio131089 radio) {
                        this.radio = radio;
                }
                @Override
                public final void run() {
                        radio.removeDialog(3);
                        Toast t = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
                        t.show();
                }
}
