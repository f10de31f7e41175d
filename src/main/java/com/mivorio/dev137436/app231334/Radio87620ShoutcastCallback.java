package com.mivorio.dev137436.app231334;

/**
 * Forwards the load result for this item to the activity and records the status text for codes -3
 * and -1.
 */
final class Radio87620$15 implements BackgroundTaskListener<ShoutcastInfo> {
    final /* synthetic */ Radio87620 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio87620$15(Radio87620 radio87620, AudioItem audioItem) {
        this.this$0 = radio87620;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo loadResult) {
        this.this$0.showTrackInfo(this.val$item, loadResult);
    }

    @Override
    public final void onError(String str, int i) {
        switch (i) {
            case -3:
            case -1:
                // Only status codes -3 and -1 keep the text. Other codes leave lastBadHtml
                // unchanged.
                this.this$0.lastBadHtml = str;
                break;
        }
    }
}
