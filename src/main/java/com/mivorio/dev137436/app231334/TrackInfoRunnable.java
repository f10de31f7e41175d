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
        this$0.dismissLoadingDialog();
        // The dialog is prepared before the fields are set, the reverse of
        // TrackInfoLoadedCallback.
        this$0.prepareTrackInfoDialog();
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
