/*
 * Callback for a metadata fetch on one AudioItem: results go to the host's processAudioMetadata,
 * and errors with code -3 or -1 keep the returned HTML in lastBadHtml.
 */
package com.mivorio.dev710560.app822050;

final class Audio349049$16 implements MetadataFetchTask.DownloadListener2
{
   final Audio349049 this$0;
   final AudioItem val$item;

   Audio349049$16(Audio349049 audio, AudioItem item)
   {
      this.this$0 = audio;
      this.val$item = item;
   }
   @Override
   public final void onMetadata(TrackMetadata metadata)
   {
      this.this$0.processAudioMetadata(this.val$item, metadata);
   }
   @Override
   public final void onError(String html, int code)
   {
      if(code != -3 && code != -1)
         return;
      this.this$0.lastBadHtml = html;
   }
}
