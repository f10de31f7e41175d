package com.mivorio.dev137436.app231334;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast because the track info could not be fetched.
 */
final class Radio87620$18 implements Runnable {
    final /* synthetic */ Radio87620 this$0;

    Radio87620$18(Radio87620 radio87620) {
        this.this$0 = radio87620;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
