/*
 * Radio131096's failure path for track info; its run works on a dialog and shows a toast, so it
 * belongs on the UI thread.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131096ErrorRunnable implements Runnable {
	final Radio131096 radio;

	Radio131096ErrorRunnable(Radio131096 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Drops dialog 3 before the failure toast.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
