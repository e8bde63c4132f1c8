/*
 * Runnable that removes dialog 3 from Radio131076 and shows a long toast reporting the failed
 * track-info lookup.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131076ErrorRunnable implements Runnable {
	final Radio131076 radio;

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Radio131076ErrorRunnable(Radio131076 radio) {
		this.radio = radio;
	}
}
