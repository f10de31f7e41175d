package com.mivorio.dev137436.app231334;

/**
 * Shows the track info dialog once the lookup finishes; a null result shows empty artist, album
 * and year.
 */
final class TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final Radio87619 this$0;
    final AudioItem val$item;

    TrackInfoLoadedCallback(Radio87619 radio, AudioItem audioitem)
    {
        this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 opens, so both are never on screen together.
        this$0.removeDialog(3);
        this$0.dismissLoadingDialog();
        this$0.trackTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // The Shoutcast field is always cleared here because it does not apply to this item.
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
