package com.mivorio.dev710560.app822050;

import android.widget.Toast;

/**
 * <p>Dismisses the progress dialog and reports that track info could not be fetched.
 */
final class Audio348952$19 implements Runnable {
    final Audio348952 owner;

    Audio348952$19 (Audio348952 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed rather than dismissed; the long toast is the only report of the
        // failure.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
    }
}
