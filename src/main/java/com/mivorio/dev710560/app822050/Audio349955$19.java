/*
 * Runnable that removes dialog 3 on the owning Audio349955 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev710560.app822050;

import android.widget.Toast;

final class Audio349955$19 implements Runnable {
    final Audio349955 this$0;

    Audio349955$19(final Audio349955 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {

        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
