package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131073$18 implements java.lang.Runnable {
	final Radio131073 radio;

	Radio131073$18(Radio131073 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
