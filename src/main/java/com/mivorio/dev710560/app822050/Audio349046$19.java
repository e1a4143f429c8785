/*
 * Runnable that removes dialog 3 from its Audio349046 and shows the unable_to_get_track_info
 * message as a toast whose duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev710560.app822050;

import android.widget.Toast;

final class Audio349046$19 implements Runnable {
    final Audio349046 this$0;

    Audio349046$19(Audio349046 audio) {
        super();
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
