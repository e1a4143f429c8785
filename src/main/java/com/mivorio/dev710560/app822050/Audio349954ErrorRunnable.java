/*
 * On the outer Audio349954, removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev710560.app822050;

import android.widget.Toast;

final class Audio349954ErrorRunnable implements Runnable
{
   final Audio349954 outer;

   Audio349954ErrorRunnable( Audio349954 audio )
   {
      outer = audio;
   }

   @Override
   public final void run()
   {
      outer.removeDialog( 3 );
      Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
   }
}
