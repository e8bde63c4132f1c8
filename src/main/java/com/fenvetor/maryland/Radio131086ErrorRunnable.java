/*
 * Runnable run when track info cannot be fetched. It only acts on the activity's dialogs and a
 * toast and leaves the track-info fields as they were.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131086ErrorRunnable implements Runnable {

	final Radio131086 radio;

	Radio131086ErrorRunnable(Radio131086 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of any track info.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
