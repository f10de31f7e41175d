package com.mivorio.dev137436.app231334;

import android.widget.Toast;

/**
 * On failure this removes dialog 3 and shows a toast instead of the info dialog.
 */
final class TrackInfoFailureRunnable
    implements Runnable
{
    final Radio87619 this$0;

    TrackInfoFailureRunnable(Radio87619 radio)
    {
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
