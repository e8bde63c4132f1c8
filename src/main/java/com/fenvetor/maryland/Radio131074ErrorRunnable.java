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
    // The literal 1 is Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
