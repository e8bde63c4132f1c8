/*
 * The failure path for a track lookup on the Radio131080 activity. f_outer is both the owner of
 * dialog 3 and the context for the long toast.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131080ErrorRunnable implements Runnable {
	final Radio131080 f_outer;
	
	Radio131080ErrorRunnable (Radio131080 outer) {
		f_outer = outer;
	}

	@Override
	public void run() {
		// Dialog 3 is removed before the failure toast so both are never on screen together.
		f_outer.removeDialog (3);
		Toast.makeText (f_outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
