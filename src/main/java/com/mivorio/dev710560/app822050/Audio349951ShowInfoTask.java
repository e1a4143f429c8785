/*
 * A Runnable that shows dialog 2 for an item using only its title and description. Before that, it
 * removes dialog 3, calls hideDialog and dismissTrackDialogs, and clears the artist, album, year
 * and shoutcast fields to empty strings.
 */
package com.mivorio.dev710560.app822050;

final class Audio349951ShowInfoTask implements Runnable
{
  final Audio349951 owner;
  final AudioItem item;
  
  Audio349951ShowInfoTask (Audio349951 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run ()
  {
    owner.removeDialog (3);
    owner.hideDialog ();
    owner.dismissTrackDialogs ();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // All track-info fields are assigned before this call and before showDialog(2).
    owner.updateStreamingMetadata ();
    owner.showingTrackInfo = true;
    owner.showDialog (2);
  }
}
