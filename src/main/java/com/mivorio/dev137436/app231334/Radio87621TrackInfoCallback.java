/*
 * Receives track metadata for an item, removes dialog 3, clears the pending request and fills the
 * track-info fields before showing dialog 2 at the top of its scroll.
 */
package com.mivorio.dev137436.app231334;

final class Radio87621TrackInfoCallback implements BackgroundTaskListener<TrackMetadata> {

  final Radio87620 radio;
  final AudioItem item;

  Radio87621TrackInfoCallback(final Radio87620 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override public void onResult(final TrackMetadata trackInfo) {
    radio.removeDialog(3);
    radio.infoTask = null; radio.gettingItem = null;
    radio.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year left blank.
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.showingTrackInfo = true;
    radio.trackInfoScrollY = 0;
    radio.showDialog(2);
  }
}
