package com.mivorio.dev137436.app231334;

/**
 * Shows the track info dialog once the lookup finishes; a null result shows empty artist, album
 * and year.
 */
final class TrackInfoLoadedCallback
    implements BackgroundTaskListener<TrackMetadata>
{

    final Radio87619 this$0;
    final AudioItem val$item;

    TrackInfoLoadedCallback(Radio87619 radio, AudioItem audioitem)
    {
        this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackinfo)
    {
        // Dialog 3 is removed before dialog 2 opens, so both are never on screen together.
        this$0.removeDialog(3);
        this$0.runningTask = null; this$0.pendingTrack = null;
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here because it does not apply to this item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }
}
