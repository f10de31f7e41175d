/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev137436.app231334;

import android.widget.Toast;

final class Radio87621TrackInfoError implements Runnable {

  final Radio87620 radio;

  Radio87621TrackInfoError(final Radio87620 radio) {
    this.radio = radio;
  }

  @Override public void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
