/*
 * Error path for a track info request: it removes dialog 3 on the parent screen and shows a long
 * failure toast.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131063ErrorRunnable implements Runnable {
  Radio131063ErrorRunnable(Radio131063 parent) {
    m131063 = parent;
  }

  private final Radio131063 m131063;

  @Override
  public void run() {
    m131063.removeDialog(3);
    Toast.makeText(m131063, R.string.unable_to_get_track_info,
		   Toast.LENGTH_LONG).show();
  }
};
