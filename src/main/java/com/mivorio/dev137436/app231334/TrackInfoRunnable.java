/*
 * Opens dialog 2 for an item without fetched metadata: closes dialog 3, clears the running task
 * and pending track, and fills track-info fields from the item's title and description, leaving
 * the rest empty.
 */
package com.mivorio.dev137436.app231334;

final class TrackInfoRunnable
    implements Runnable
{

    final Radio87619 radio;
    final AudioItem item;

    TrackInfoRunnable(Radio87619 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.runningTask = null; radio.pendingTrack = null;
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
