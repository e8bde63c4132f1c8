/*
 * Runnable that ends a failed track-info lookup on the given Radio131084 by closing dialog 3 and
 * showing a long error toast.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be obtained.
 */
final class Radio131084ErrorRunnable implements Runnable
{

	final Radio131084 radio;

	Radio131084ErrorRunnable(Radio131084 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run ()
	{
		this.radio.removeDialog (3);

		// The radio also serves as the Context the toast needs.
		Toast.makeText (this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
	}
}
