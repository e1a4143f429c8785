/*
 * A runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev710560.app822050;

import android.widget.Toast;

final class Audio348942$19 implements Runnable {
	final Audio348942 outer;
	Audio348942$19(Audio348942 audio348942) {
		super();
		outer = audio348942;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
