/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev710560.app822050;

import android.widget.Toast;

final class Audio349049$19 implements Runnable
{
   final Audio349049 this$0;
   
   Audio349049$19(Audio349049 audio)
   {
    this.this$0 = audio;
  }
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
  }
}
