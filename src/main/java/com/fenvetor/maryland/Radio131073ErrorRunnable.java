/*
 * Runnable that removes dialog 3 from Radio131073 and shows a long unable_to_get_track_info toast;
 * no track field changes.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131073ErrorRunnable implements java.lang.Runnable {
	final Radio131073 radio;

	Radio131073ErrorRunnable(Radio131073 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
