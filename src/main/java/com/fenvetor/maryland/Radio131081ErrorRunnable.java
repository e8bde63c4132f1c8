/*
 * The failure path for a track lookup on the Radio131081 activity. owner serves both as the dialog
 * host and as the toast context.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131081ErrorRunnable implements Runnable {
	final Radio131081 owner;
	Radio131081ErrorRunnable(final Radio131081 owner) {
		this.owner = owner;
	}
	/**
	 * Removes the progress dialog and shows a long toast instead of the track info dialog.
	 */
	@Override public final void run() {
		// 3: progress dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
