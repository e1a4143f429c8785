/*
 * Runnable used when no track info is applied: it fills the track fields from the item's title and
 * description with empty artist, album, year and comment, then shows dialog 2.
 */
package com.mivorio.dev710560.app822050;

final class Audio349954ResetRunnable
    implements Runnable
{
    final AudioItem item;
    final Audio349954 outer;

    Audio349954ResetRunnable( Audio349954 audio, AudioItem audioItem )
    {
       outer = audio;
       item = audioItem;
    }

    @Override
    public final void run()
    {
       outer.removeDialog( 3 );
       Audio349954.resetTrackViews( outer );
       // Playback stops before the fields are refilled and refreshed.
       Audio349954.stopPlayback( outer );
       outer.trackTitle = item.title;
       outer.trackArtist = "";
       outer.trackAlbum = "";
       outer.trackYear = "";
       outer.trackComment = "";
       outer.trackDescription = item.description;
       Audio349954.refreshTrackViews( outer );
       // trackInfoReady is set only after the views are refreshed, just before dialog 2 opens.
       outer.trackInfoReady = true;
       outer.showDialog( 2 );
    }
}
