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

  @Override public final void onResult(final ShoutcastInfo loadResult) {
    radio.showTrackInfo(item, loadResult);
  }

  @Override public final void onError(final String status, final int errorCode) {
    // Only error codes -3 and -1 update the stream status text. All other errors are ignored.
    if (errorCode == -3 || errorCode == -1)
      radio.lastBadHtml = status;
  }
}
