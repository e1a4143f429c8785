/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the outer object as the toast's Context.
 */
package com.mivorio.dev710560.app822050;

import android.widget.Toast;

final class Audio349947$19 implements Runnable
{
    final Audio349947 outer;

    Audio349947$19(Audio349947 outerInstance)
    {
        outer = outerInstance;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
