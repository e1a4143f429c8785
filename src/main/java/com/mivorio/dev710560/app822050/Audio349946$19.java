/*
 * Removes dialog 3 of Audio349946 and shows a long toast with the unable_to_get_track_info string
 * in its place.
 */
package com.mivorio.dev710560.app822050;

import android.widget.Toast;

final class Audio349946$19 implements Runnable {

   Audio349946$19(Audio349946 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   private final Audio349946 outer;
}
