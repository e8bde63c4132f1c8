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
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
