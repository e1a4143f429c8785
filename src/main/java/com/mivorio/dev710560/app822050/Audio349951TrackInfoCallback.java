/*
 * Receives the track info for one item and shows it in the owner's dialog 2, after removing dialog
 * 3 and calling hideDialog. The title and description always come from the item, and the shoutcast
 * field is always cleared. Unlike the show-info task, this callback calls dismissTrackDialogs
 * after the fields are set.
 */
package com.mivorio.dev710560.app822050;

final class Audio349951TrackInfoCallback implements TrackInfoCallback 
{
  final Audio349951 owner;
  final AudioItem item;
  
  Audio349951TrackInfoCallback (Audio349951 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo (TrackInfo trackInfo)
  {
    owner.removeDialog (3);
    owner.hideDialog ();
    owner.trackInfoTitle = item.title;
    // A null TrackInfo leaves artist, album and year as empty strings instead of nulls.
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateStreamingMetadata ();
    owner.showingTrackInfo = true;
    owner.dismissTrackDialogs ();
    owner.showDialog (2);
  }
}
