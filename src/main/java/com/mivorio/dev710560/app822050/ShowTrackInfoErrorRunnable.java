package com.mivorio.dev710560.app822050;

import android.widget.Toast;

/**
 * Callback to make UI updates after an attempt to get track info fails
 *
 */
final class ShowTrackInfoErrorRunnable implements Runnable {
	private final Audio349948 owner;

	ShowTrackInfoErrorRunnable(Audio349948 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
