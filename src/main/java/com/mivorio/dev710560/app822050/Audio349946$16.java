/*
 * Callback for an item fetch that hands a result, together with the captured AudioItem, to
 * showTrackInfo; an error only stores its data in lastBadHtml, and only when waitMilliSecs is -3
 * or -1.
 */
package com.mivorio.dev710560.app822050;

final class Audio349946$16 implements ItemFetcher.ItemCallback {

   @Override
   public final void onItemResult(ResultItem resultItem) {
      outer.showTrackInfo(item, resultItem);
   }

   @Override
   public final void onItemError(String data, int waitMilliSecs) {
      if (waitMilliSecs == -3 || waitMilliSecs == -1) {
         outer.lastBadHtml = data;
      }
   }

   Audio349946$16(Audio349946 paramAudio349946, AudioItem paramAudioItem) {
      outer = paramAudio349946;
      item = paramAudioItem;
   }

   private final Audio349946 outer;
   private final AudioItem item;
}
