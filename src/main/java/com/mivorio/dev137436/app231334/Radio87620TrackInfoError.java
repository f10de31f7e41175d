/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable; it changes no other
 * state on the radio.
 */
package com.mivorio.dev137436.app231334;

import android.widget.Toast;

final class Radio87620TrackInfoError implements Runnable {
    final Radio87620 radio;

    Radio87620TrackInfoError(Radio87620 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
