package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131064$18
 implements Runnable
{

    final Radio131064 this$0;

    Radio131064$18(Radio131064 radio131064)
    {
        this$0 = radio131064;
    }

    /**
     * Dismisses dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG. The track info
     * fields are left as they were.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
