/*
 * Needs only the Radio131082 activity, which owns dialog 3 and is the context for the long toast.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that no track info could be fetched.
 */
final class Radio131082ErrorRunnable implements Runnable {

	final Radio131082 outer;
	
	Radio131082ErrorRunnable (Radio131082 radio131082) {
		outer = radio131082;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
