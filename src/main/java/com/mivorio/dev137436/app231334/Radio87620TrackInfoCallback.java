package com.mivorio.dev137436.app231334;

/**
 * Fills the activity's track info fields from the lookup result, then shows dialog 2 in place of
 * dialog 3.
 */
final class Radio87620$16 implements BackgroundTaskListener<TrackMetadata> {
    final /* synthetic */ Radio87620 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio87620$16(Radio87620 paramRadio87620, AudioItem paramAudioItem) {
        this.this$0 = paramRadio87620;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onResult(TrackMetadata paramTrackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null; this.this$0.gettingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with empty artist, album and year fields.
        if (paramTrackInfo != null) {
            this.this$0.trackInfoArtist = paramTrackInfo.artist;
            this.this$0.trackInfoAlbum = paramTrackInfo.album;
            this.this$0.trackInfoYear = paramTrackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Shoutcast text is always cleared for this item's info.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The flag is set before the dialog is shown, so the state reflects a visible track info
        // dialog.
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showDialog(2);
    }
}
