/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev710560.app822050;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio349956 this$0;

    TrackInfoErrorRunnable(Audio349956 audio349956) {
        this$0 = audio349956;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
