/*
 * Listener for one item's metadata download: on success it passes the item and metadata to
 * showTrackInfo on the owning Audio349955, and on error it records the message in lastBadHtml only
 * for status -3 or -1.
 */
package com.mivorio.dev710560.app822050;

final class Audio349955$16 implements TrackMetadataFetcher.DownloadListener2 {
  final Audio349955 this$0;
  final AudioItem val$item;
   Audio349955$16(final Audio349955 this$0, final AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }  
  
  @Override
  public final void onError(final String message, final int status) {

	switch(status) {
    	case -3:
		case -1:	
			this.this$0.lastBadHtml = message;
			break;
	}
  }
  
  @Override
  public final void onMetadataFetched(final TrackMetadata metadata) {

    this.this$0.showTrackInfo(this.val$item, metadata);
  }
}
