package com.mivorio.dev137436.app231334;

/**
 * Shows the track info dialog using only the item's title and description, with all lookup fields
 * empty.
 */
final class TrackInfoRunnable
    implements Runnable
{

    final Radio87619 this$0;
    final AudioItem val$item;

    TrackInfoRunnable(Radio87619 radio, AudioItem audioitem)
    {
        this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.runningTask = null; this$0.pendingTrack = null;
        // The dialog is prepared before the fields are set, the reverse of
        // TrackInfoLoadedCallback.
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
