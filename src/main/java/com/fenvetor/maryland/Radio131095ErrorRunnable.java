/*
 * Failure handler for a track-info lookup on Radio131095, which also serves as the toast's
 * Context. Its run touches a dialog and a toast, so it belongs on the UI thread.
 */
package com.fenvetor.maryland;

final class Radio131095ErrorRunnable implements Runnable
{
	final Radio131095 radio;

	Radio131095ErrorRunnable(Radio131095 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// Dismisses dialog 3 and reports the failure with a long toast instead of showing track
		// info.
		this.radio.removeDialog(3);
		android.widget.Toast.makeText(radio, com.fenvetor.maryland.R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
