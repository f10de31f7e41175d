/*
 * Receives a background task's TrackMetadata result, copies it with the item's title and
 * description into Radio87619's track-info fields, clears the running task and pending track, then
 * closes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev137436.app231334;

final class TrackInfoLoadedCallback
    implements BackgroundTaskListener<TrackMetadata>
{

    final Radio87619 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio87619 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackInfo)
    {
        radio.removeDialog(3);
        radio.runningTask = null; radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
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
