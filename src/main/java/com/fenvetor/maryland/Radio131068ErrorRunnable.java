/*
 * Runnable that reports a failed track-info lookup on the Radio131068 it holds: it drops dialog 3
 * and then shows a long toast.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131068ErrorRunnable implements Runnable
{
	final Radio131068 radio;

	Radio131068ErrorRunnable(Radio131068 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed first, then the failure is reported with a long toast.
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
	};
}
