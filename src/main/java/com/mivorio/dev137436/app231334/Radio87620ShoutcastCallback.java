package com.mivorio.dev137436.app231334;

/**
 * Forwards the load result for this item to the activity and records the page URL for codes -3 and
 * -1.
 */
final class Radio87620ShoutcastCallback implements BackgroundTaskListener<ShoutcastInfo> {
    final Radio87620 radio;
    final AudioItem item;

    Radio87620ShoutcastCallback(Radio87620 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case -3:
            case -1:
                // Only status codes -3 and -1 keep the URL. Other codes leave lastBadPageUrl
                // unchanged.
                this.radio.lastBadPageUrl = url;
                break;
        }
    }
}
