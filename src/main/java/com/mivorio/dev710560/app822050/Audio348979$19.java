/*
 * Closes dialog 0x03 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev710560.app822050;

import android.widget.Toast;

final class Audio348979$19 implements Runnable {
  Audio348979$19(Audio348979 audio) {
    this.activity = audio;
  }

  @Override
  public final void run() {
    activity.removeDialog(0x03);
    Toast.makeText(activity,
        R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  private final Audio348979 activity;
}
