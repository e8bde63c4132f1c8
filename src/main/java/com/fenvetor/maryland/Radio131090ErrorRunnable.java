/*
 * Runnable that ends a failed track-info request by closing dialog 3 and showing a long toast,
 * without touching any track-info field.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131090ErrorRunnable implements Runnable {
	Radio131090ErrorRunnable(Radio131090 radio) {
		this.radio = radio;
	}

	final Radio131090 radio;

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
