/*
 * Relays a metadata download for one AudioItem back to the Audio348979 activity, keeping the HTML
 * of responses with code -3 or -1 and passing loaded metadata on together with the item.
 */
package com.mivorio.dev710560.app822050;

final class Audio348979$16 implements MetadataDownloader.DownloadListener2 {
  Audio348979$16(Audio348979 audio, AudioItem item) {
    this.activity = audio;
    this.val$item = item;
  }

  @Override
  public final void onResponse(String html, int responseCode) {
    if (responseCode == -3 || responseCode == -1) {
      activity.lastBadHtml = html;
    }
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metaData) {
    Audio348979.access$3100(activity, val$item, metaData);
  }

  private final Audio348979 activity;
  private final AudioItem val$item;
}
