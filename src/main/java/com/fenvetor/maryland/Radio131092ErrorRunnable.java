/*
 * Runnable for a failed track-info fetch. It closes dialog 3 and shows a long
 * unable_to_get_track_info toast, using the activity as context.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131092ErrorRunnable implements Runnable {
	final Radio131092 radio;

	Radio131092ErrorRunnable(Radio131092 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
