/*
 * Closes dialog 3 and shows a toast saying track info is unavailable; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev710560.app822050;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio349040 activity;

    TrackInfoErrorTask(final Audio349040 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
