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
		// Passing 1 as the duration equals Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
