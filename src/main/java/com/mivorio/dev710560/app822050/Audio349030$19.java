/*
 * Runnable that dismisses dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev710560.app822050;

import android.widget.Toast;

final class Audio349030$19 implements Runnable {
	final Audio349030 owner;

	Audio349030$19(final Audio349030 _owner) {
		owner = _owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
