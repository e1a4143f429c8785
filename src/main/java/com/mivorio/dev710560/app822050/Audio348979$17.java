/*
 * Handles a track-info result for one AudioItem: closes dialog 0x03, fills the activity's
 * track-info fields from the item and the result, then shows dialog 0x02. A null result leaves
 * artist, album and year as empty strings, and the shoutcast field is always cleared.
 */
package com.mivorio.dev710560.app822050;

final class Audio348979$17 implements TrackInfoCallback {
  Audio348979$17(Audio348979 audio, AudioItem item) {
    this.activity = audio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(0x03);
    Audio348979.access$5100(activity);
    activity.trackInfoTitle = val$item.title;
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = val$item.description;
    Audio348979.access$4900(activity);
    activity.showingTrackInfo = true;
    Audio348979.access$5300(activity);
    // Shown last so the dialog is built from the fields set above.
    activity.showDialog(0x02);
  }

  private final Audio348979 activity;
  private final AudioItem val$item;
}
