/*
 * Fills the activity's track-info fields for one item once the track info arrives, then shows
 * dialog 2 after removing dialog 3.
 */
package com.mivorio.dev710560.app822050;

final class Audio348992$17 implements TrackInfoCallback {
  final Audio348992 activity;
  final AudioItem item;

  Audio348992$17(Audio348992 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onInfoLoaded(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.trackInfoTitle = item.title;
    // The title and description always come from the item. When trackInfo is null, the dialog is
    // still shown, with artist, album and year set to empty strings.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.updateTrackInfoState();
    activity.showDialog(2);
  }
}
