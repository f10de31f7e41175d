package com.mivorio.dev137436.app231334;

/**
 * Passes loaded Shoutcast info to Radio87619.showTrackInfo together with the item the request was
 * made for.
 */
final class ShoutcastInfoListener implements BackgroundTaskListener<ShoutcastInfo>
{
   final Radio87619 this$0;
   final AudioItem val$audioItem;

   ShoutcastInfoListener(Radio87619 radio, AudioItem item)
   {
      this$0 = radio;
      val$audioItem = item;
   }

   @Override
   public final void onResult(ShoutcastInfo loadresult)
   {
      this$0.showTrackInfo(val$audioItem, loadresult);
   }

   @Override
   public final void onError(String message, int code)
   {
      // Only these error codes keep their message.
      if (code == -3 || code == -1)
      {
         this$0.lastBadPageUrl = message;
      }
   }
}
