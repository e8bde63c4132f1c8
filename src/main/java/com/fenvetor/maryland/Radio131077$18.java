package com.fenvetor.maryland;

import android.widget.Toast;

final class Radio131077$18 implements Runnable {
    final /* synthetic */ Radio131077 this$0;

    Radio131077$18(Radio131077 radio131077) {
        this.this$0 = radio131077;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Dialog 3 is closed before the error is shown. A duration of 1 is Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
