/*
 * Needs only the Radio131078 activity, which owns dialog 3 and is also the context for the long
 * toast.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that track info is unavailable.
 */
final class Radio131078ErrorRunnable implements Runnable {

	final Radio131078 radio;

	Radio131078ErrorRunnable(Radio131078 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(
				radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();				
	}

	
}
