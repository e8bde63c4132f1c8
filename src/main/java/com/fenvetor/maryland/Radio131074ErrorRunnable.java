/*
 * Runnable that removes dialog 3 from Radio131074 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131074ErrorRunnable
  implements Runnable
{
  final Radio131074 radio;

  Radio131074ErrorRunnable(Radio131074 paramRadio)
  {
    radio = paramRadio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
