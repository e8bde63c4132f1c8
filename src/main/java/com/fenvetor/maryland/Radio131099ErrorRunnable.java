/*
 * Radio131099's failure path for track info; its run uses a dialog and a toast, so it belongs on
 * the UI thread.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131099ErrorRunnable implements Runnable {
	final Radio131099 radio;
	
	Radio131099ErrorRunnable(Radio131099 radio) {
		this.radio = radio;
	}
	
	/**
	 * Closes dialog 3 before showing the failure message.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
