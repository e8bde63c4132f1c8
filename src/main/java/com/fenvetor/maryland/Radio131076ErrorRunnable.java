package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131076ErrorRunnable implements Runnable {
	final Radio131076 radio;

	@Override
	public final void run() {
		radio.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	Radio131076ErrorRunnable(Radio131076 radio) {
		this.radio = radio;
	}
}
