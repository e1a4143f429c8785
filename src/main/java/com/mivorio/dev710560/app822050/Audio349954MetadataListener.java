/*
 * Links metadata download results for one AudioItem to the outer Audio349954. Metadata goes to
 * applyMetadata, and some errors leave their message in errorMessage.
 */
package com.mivorio.dev710560.app822050;

final class Audio349954MetadataListener implements
   MetadataDownloader.DownloadListener2
{
   final Audio349954 outer;
   final AudioItem item;

   Audio349954MetadataListener( Audio349954 audio, AudioItem audioItem )
   {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onMetadata( TrackMetadata metadata )
   {
      Audio349954.applyMetadata( this.outer, this.item, metadata );
   }

   @Override
   public final void onError( String message, int code )
   {
      // Only codes -1 and -3 keep the message. Any other code is ignored here.
      if ( ( code == -1 ) || ( code == -3 ) )
      {
         outer.errorMessage = message;
      }
   }
}
