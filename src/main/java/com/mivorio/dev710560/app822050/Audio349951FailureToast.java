/*
 * A Runnable that removes dialog 3 from its owner and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev710560.app822050;

import android.widget.Toast;

final class Audio349951FailureToast implements Runnable
{
  final Audio349951 owner;
  
  Audio349951FailureToast (Audio349951 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run ()
  {
    owner.removeDialog (3);
    Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
  }
}
