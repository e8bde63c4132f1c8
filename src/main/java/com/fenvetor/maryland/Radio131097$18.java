package com.fenvetor.maryland;

import android.widget.Toast;

class Radio131097$18
        implements Runnable
{
    final Radio131097 this$0;

    Radio131097$18(Radio131097 radio)
    {
        this.this$0 = radio;
    }

    public final void run()
    {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
