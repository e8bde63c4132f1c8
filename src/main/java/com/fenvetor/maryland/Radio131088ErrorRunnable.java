/*
 * Runnable used when track info cannot be fetched. It uses the activity as the toast's context and
 * shows the message for Toast.LENGTH_LONG.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131088ErrorRunnable implements Runnable {
   final Radio131088 radio;

   Radio131088ErrorRunnable(Radio131088 radio) {
      this.radio = radio;
   }

   /**
    * Dismisses dialog 3 and shows a toast instead of track info.
    */
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
