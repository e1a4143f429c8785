/*
 * When track info arrives, this callback fills the track-info fields of Audio349946 for the
 * captured item, refreshes their views and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev710560.app822050;

final class Audio349946$17 implements TrackInfoCallback {

   @Override
   public final void onTrackInfo(TrackInfo info) {
      outer.removeDialog(3);
      Audio349946.resetTrackInfo(outer);
      outer.trackInfoTitle = item.title;
      // Null info blanks artist, album and year, while title and description always come from the
      // item and shoutcast is always cleared.
      if (info != null) {
         outer.trackInfoArtist = info.artist;
         outer.trackInfoAlbum = info.album;
         outer.trackInfoYear = info.year;
      } else {
         outer.trackInfoAlbum = "";
         outer.trackInfoArtist = "";
         outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      Audio349946.refreshTrackInfoViews(outer);
      outer.showingTrackInfo = true;
      // The state reset comes after showingTrackInfo is set and the views are refreshed, and
      // before dialog 2 is shown.
      Audio349946.resetTrackInfoState(outer);
      outer.showDialog(2);
   }

   Audio349946$17(Audio349946 paramAudio349946, AudioItem paramAudioItem) {
      outer = paramAudio349946;
      item = paramAudioItem;
   }

   private final Audio349946 outer;
   private final AudioItem item;
}
