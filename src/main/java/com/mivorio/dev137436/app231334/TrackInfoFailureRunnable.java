/*
 * Closes dialog 3 on the given Radio87619 activity, then shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev137436.app231334;

import android.widget.Toast;

final class TrackInfoFailureRunnable
    implements Runnable
{
    final Radio87619 radio;

    TrackInfoFailureRunnable(Radio87619 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
