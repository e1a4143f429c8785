/*
 * Runnable that closes the owner's dialog 3 and shows a toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev710560.app822050;

import android.widget.Toast;

final class Audio349953ErrorTask implements Runnable {
    final Audio349953 owner;

    Audio349953ErrorTask(Audio349953 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
