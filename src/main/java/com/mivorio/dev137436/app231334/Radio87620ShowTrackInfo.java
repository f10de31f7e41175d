package com.mivorio.dev137436.app231334;

/**
 * Opens the track info dialog using only the item's own title and description, with every lookup
 * field blank.
 */
final class Radio87620$17 implements Runnable {
    final /* synthetic */ Radio87620 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio87620$17(Radio87620 radio87620, AudioItem audioItem) {
        this.this$0 = radio87620;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null; this.this$0.gettingItem = null;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
