/*
 * Runnable that shows the track-info view for one item without any fetched details: it removes
 * dialog 3, stops progress and expands the playlist, sets only the title and description with the
 * other fields empty, then rebuilds the adapter and shows dialog 2.
 */
package com.mivorio.dev710560.app822050;

final class Audio349955$18 implements Runnable {
  final Audio349955 this$0;
  final AudioItem val$item;
   Audio349955$18(final Audio349955 this$0, final AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }
  
  @Override
  public final void run() {

    this.this$0.removeDialog(3);
    this.this$0.stopProgress();
    this.this$0.expandPlaylist();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.setupAdapter();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
