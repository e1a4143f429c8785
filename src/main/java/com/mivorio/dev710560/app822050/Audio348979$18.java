/*
 * Shows dialog 0x02 for one AudioItem without fetched track info: after closing dialog 0x03, it
 * fills only the title and description from the item and sets artist, album, year and shoutcast to
 * empty strings.
 */
package com.mivorio.dev710560.app822050;

final class Audio348979$18 implements Runnable {
  Audio348979$18(Audio348979 audio, AudioItem item) {
    this.activity = audio;
    this.val$item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(0x03);
    Audio348979.access$5100(activity);
    Audio348979.access$5300(activity);
    activity.trackInfoTitle = val$item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = val$item.description;
    Audio348979.access$4900(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(0x02);
  }

  private final Audio348979 activity;
  private final AudioItem val$item;
}
