/*
 * Callback for one item's track info: it removes dialog 3, stops progress, fills the owner's
 * track-info fields, rebuilds the adapter, expands the playlist and then shows dialog 2.
 */
package com.mivorio.dev710560.app822050;

final class Audio349955$17 implements TrackInfoCallback {
  final Audio349955 this$0;
  final AudioItem val$item;
   Audio349955$17(final Audio349955 this$0, final AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {

    this.this$0.removeDialog(3);
    this.this$0.stopProgress();
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null trackInfo still shows the dialog, but with artist, album and year blanked so values
    // from a previous item are not shown.
    if(trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.setupAdapter();
    this.this$0.showingTrackInfo = true;
    this.this$0.expandPlaylist();
    this.this$0.showDialog(2);
  }
}
