/*
 * Shows the track-info dialog for an item from its title and description alone: it removes dialog
 * 3, clears the pending info request, blanks artist, album, year and Shoutcast fields, resets the
 * scroll and shows dialog 2.
 */
package com.mivorio.dev137436.app231334;

final class Radio87621ShowTrackInfo implements Runnable {

  final Radio87620 radio;
  final AudioItem item;

  Radio87621ShowTrackInfo(final Radio87620 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override public void run() {
    radio.removeDialog(3);
    radio.infoTask = null; radio.gettingItem = null;
    radio.trackInfoScrollY = 0;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
