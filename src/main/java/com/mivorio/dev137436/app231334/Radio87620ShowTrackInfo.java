/*
 * Removes dialog 3, clears the pending info task and item on the radio, fills the track-info
 * fields from the item's title and description with artist, album, year and Shoutcast left empty,
 * resets scroll, then shows dialog 2.
 */
package com.mivorio.dev137436.app231334;

final class Radio87620ShowTrackInfo implements Runnable {
    final Radio87620 radio;
    final AudioItem item;

    Radio87620ShowTrackInfo(Radio87620 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.infoTask = null; this.radio.gettingItem = null;
        this.radio.trackInfoScrollY = 0;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
