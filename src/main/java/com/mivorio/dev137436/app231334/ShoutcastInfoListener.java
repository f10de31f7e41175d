package com.mivorio.dev137436.app231334;

/**
 * Passes loaded Shoutcast info to Radio87619.showTrackInfo together with the item the request was
 * made for.
 */
final class ShoutcastInfoListener implements BackgroundTaskListener<ShoutcastInfo>
{
   final Radio87619 radio;
   final AudioItem item;

   ShoutcastInfoListener(Radio87619 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResult(ShoutcastInfo info)
   {
      radio.showTrackInfo(item, info);
   }

   @Override
   public final void onError(String url, int code)
   {
      // Only these error codes keep their URL.
      if (code == -3 || code == -1)
      {
         radio.lastBadPageUrl = url;
      }
   }
}
