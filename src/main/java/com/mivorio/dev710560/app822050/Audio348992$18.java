/*
 * Shows dialog 2 for one item with only its title and description, after removing dialog 3. The
 * artist, album, year and shoutcast fields are cleared, and the track-info state is updated before
 * the fields are filled.
 */
package com.mivorio.dev710560.app822050;

final class Audio348992$18 implements Runnable
{
  final Audio348992 activity;
  final AudioItem item;
  
  Audio348992$18(Audio348992 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.updateTrackInfoState();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
