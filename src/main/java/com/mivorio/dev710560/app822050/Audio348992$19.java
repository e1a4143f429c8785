/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev710560.app822050;

import android.widget.Toast;

final class Audio348992$19 implements Runnable
{
  final Audio348992 activity;

  Audio348992$19(Audio348992 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
