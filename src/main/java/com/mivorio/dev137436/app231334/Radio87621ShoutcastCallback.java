package com.mivorio.dev137436.app231334;

/**
 * Passes Shoutcast load results on to the radio activity for this item.
 */
final class Radio87621ShoutcastCallback implements BackgroundTaskListener<ShoutcastInfo> {

  final Radio87620 radio;
  final AudioItem item;

  Radio87621ShoutcastCallback(final Radio87620 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override public final void onResult(final ShoutcastInfo info) {
    radio.showTrackInfo(item, info);
  }

  @Override public final void onError(final String url, final int errorCode) {
    // Only error codes -3 and -1 record the page URL. All other errors are ignored.
    if (errorCode == -3 || errorCode == -1)
      radio.lastBadPageUrl = url;
  }
}
