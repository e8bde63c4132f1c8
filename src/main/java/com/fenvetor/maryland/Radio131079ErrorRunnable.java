/*
 * Ends a failed track lookup on Radio131079 by removing dialog 3 and showing a long
 * unable-to-get-track-info toast.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131079ErrorRunnable
	implements Runnable
{
	final Radio131079 radio;

	Radio131079ErrorRunnable(Radio131079 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
