/*
 * Shows the track-info dialog for the captured item with only its title and description, blanking
 * artist, album, year and shoutcast, after removing dialog 3.
 */
package com.mivorio.dev710560.app822050;

final class Audio349946$18 implements Runnable {

   @Override
   public final void run() {
      outer.removeDialog(3);
      Audio349946.resetTrackInfo(outer);
      // Unlike the TrackInfoCallback in Audio349946$17, this resets the state before the fields
      // are filled, not after.
      Audio349946.resetTrackInfoState(outer);
      outer.trackInfoTitle = item.title;
      outer.trackInfoAlbum = "";
      outer.trackInfoArtist = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      Audio349946.refreshTrackInfoViews(outer);
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }

   Audio349946$18(Audio349946 paramAudio349946, AudioItem paramAudioItem) {
      outer = paramAudio349946;
      item = paramAudioItem;
   }

   private final Audio349946 outer;
   private final AudioItem item;
}
