/*
 * Runnable that removes dialog 3 on its Radio131071 owner and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131071ErrorRunnable implements Runnable {

	Radio131071ErrorRunnable(Radio131071 owner) {
		this.owner = owner;
	}

	public final void run() {
		// No track fields change on this path.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	private final Radio131071 owner;
}
