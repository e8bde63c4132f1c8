/*
 * Reports a failed track info request on the outer screen. No track info field or flag changes.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131065ErrorRunnable implements Runnable
{
	final Radio131065 outer;

	Radio131065ErrorRunnable(Radio131065 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
