package com.mivorio.dev137436.app231334;

/**
 * Shows track info using only the item's own title and description, with every other field
 * cleared.
 */
final class Radio87621ShowTrackInfo implements Runnable {

  final Radio87621 radio;
  final AudioItem item;

  Radio87621ShowTrackInfo(final Radio87621 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override public void run() {
    radio.removeDialog(3);
    Radio87621.access$5200(radio);
    Radio87621.access$5400(radio);
    radio.trackTitle = item.title;
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackComment = "";
    radio.trackDescription = item.description;
    Radio87621.access$5000(radio);
    radio.trackInfoReady = true;
    radio.showDialog(2);
  }
}
