/*
 * Dismisses dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) saying the track info could
 * not be fetched.
 */
package com.mivorio.dev710560.app822050;

import android.widget.Toast;

final class Audio349943$19 implements Runnable {
    final /* synthetic */ Audio349943 this$0;

    Audio349943$19(Audio349943 this$0) {
        this.this$0 = this$0;
    }

    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
