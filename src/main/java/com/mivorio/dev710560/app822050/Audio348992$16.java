/*
 * Callback for one item. It passes the fetched metadata to the activity's showTrackInfo, and
 * stores the path in lastBadHtml when onPathChange reports error -3 or -1.
 */
package com.mivorio.dev710560.app822050;

final class Audio348992$16 implements MetadataFetchTask.ItemCallback {
  final Audio348992 activity;
  final AudioItem item;

  Audio348992$16(Audio348992 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onPathChange(String path, int error)
  {
    if ((error == -3) || (error == -1)) {
      activity.lastBadHtml = path;
    }
  }
  
  @Override
  public final void onResult(TrackMetadata metadata)
  {
    activity.showTrackInfo(item, metadata);
  }
}
