/*
 * Receives track metadata from a background task and shows it: removes dialog 3, clears the
 * radio's pending task and item, takes title and description from the item and artist, album and
 * year from the result, or empty strings when the result is null, then resets scroll and shows
 * dialog 2.
 */
package com.mivorio.dev137436.app231334;

final class Radio87620TrackInfoCallback implements BackgroundTaskListener<TrackMetadata> {
    final Radio87620 radio;
    final AudioItem item;

    Radio87620TrackInfoCallback(Radio87620 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackInfo) {
        this.radio.removeDialog(3);
        this.radio.infoTask = null; this.radio.gettingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoScrollY = 0;
        this.radio.showDialog(2);
    }
}
