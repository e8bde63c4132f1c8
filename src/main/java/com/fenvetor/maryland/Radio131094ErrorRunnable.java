/*
 * Runnable for a failed track-info fetch. It closes dialog 3 and shows a long
 * unable_to_get_track_info toast.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131094ErrorRunnable implements Runnable{
	final Radio131094 radio;
	
	Radio131094ErrorRunnable (Radio131094 paramRadio){
		this.radio = paramRadio;
	}

	@Override
	public final void run(){
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
