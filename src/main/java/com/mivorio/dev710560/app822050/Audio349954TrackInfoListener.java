/*
 * Callback that fills the outer Audio349954's track fields from a TrackInfo for one AudioItem,
 * then refreshes the views, marks the info ready, stops playback and shows dialog 2.
 */
package com.mivorio.dev710560.app822050;

final class Audio349954TrackInfoListener implements
   TrackInfoCallback
{
   final Audio349954 outer;
   final AudioItem item;

   Audio349954TrackInfoListener( Audio349954 audio, AudioItem audioItem )
   {
      outer = audio;
      item = audioItem;
   }


   @Override
   public final void onTrackInfo( TrackInfo trackInfo )
   {
      this.outer.removeDialog( 3 );
      Audio349954.resetTrackViews( this.outer );
      this.outer.trackTitle = this.item.title;
      // A null trackInfo sets artist, album and year to empty strings instead of failing, so the
      // dialog still shows the item's title and description.
      if ( trackInfo != null )
      {
         this.outer.trackArtist = trackInfo.artist;
         this.outer.trackAlbum = trackInfo.album;
         this.outer.trackYear = trackInfo.year;
      }
      else
      {
         this.outer.trackArtist = "";
         this.outer.trackAlbum = "";
         this.outer.trackYear = "";
      }
      // The comment field is always cleared, and the description always comes from the item, not
      // from trackInfo.
      this.outer.trackComment = "";
      this.outer.trackDescription = this.item.description;

      Audio349954.refreshTrackViews( this.outer );
      this.outer.trackInfoReady = true;
      // Here playback stops after the views are refreshed and the info is marked ready.
      Audio349954.stopPlayback( this.outer );
      this.outer.showDialog( 2 );
   }
}
