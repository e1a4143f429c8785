/*
 * Runnable that removes dialog 3 from its owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev710560.app822050;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio349957 owner;

    TrackInfoErrorTask(Audio349957 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(
            owner,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG
        ).show();
    }

}
