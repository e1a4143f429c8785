/*
 * Closes dialog 3 and shows a long toast, duration 1, saying track info could not be fetched.
 */
package com.mivorio.dev710560.app822050;

import android.widget.Toast;

final class Audio348957$19 implements Runnable {
	final Audio348957 owner;

	Audio348957$19(final Audio348957 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
