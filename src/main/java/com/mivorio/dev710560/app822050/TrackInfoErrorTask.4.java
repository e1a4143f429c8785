/*
 * Removes dialog 3 and shows a long toast saying that track info is unavailable, using Audio349944
 * as the Context.
 */
package com.mivorio.dev710560.app822050;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio349944 audio;

    TrackInfoErrorTask(Audio349944 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
