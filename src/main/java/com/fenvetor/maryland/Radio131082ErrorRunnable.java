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
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
