/*
 * Reports a failed track info lookup on the given screen with a long toast. The track info fields
 * and flags are left as they were.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131062ErrorRunnable implements Runnable
{
	final Radio131062 radio;

	Radio131062ErrorRunnable(final Radio131062 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 first, as the success paths do.
		radio.removeDialog(3);
	    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
