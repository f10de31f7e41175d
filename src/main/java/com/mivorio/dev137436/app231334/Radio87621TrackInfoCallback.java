package com.mivorio.dev137436.app231334;

/**
 * Fills the track info fields from the lookup result and shows dialog 2 in place of dialog 3.
 */
final class Radio87621TrackInfoCallback implements TrackInfoCallback {

  final Radio87621 radio;
  final AudioItem item;

  Radio87621TrackInfoCallback(final Radio87621 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override public void onTrackInfo(final TrackInfo trackInfo) {
    radio.removeDialog(3);
    Radio87621.access$5200(radio);
    radio.trackTitle = item.title;
    // A null result clears artist, album and year, so no values are carried over from the previous
    // track.
    if (trackInfo != null) {
      radio.trackArtist = trackInfo.artist;
      radio.trackAlbum = trackInfo.album;
      radio.trackYear = trackInfo.year;
    }
    else {
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
    }
    radio.trackComment = "";
    radio.trackDescription = item.description;
    Radio87621.access$5000(radio);
    // The flag is set before dialog 2 is shown, so the dialog can rely on it.
    radio.trackInfoReady = true;
    Radio87621.access$5400(radio);
    radio.showDialog(2);
  }
}
