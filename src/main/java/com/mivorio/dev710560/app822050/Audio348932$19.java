/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info toast, using the outer
 * object as the Context.
 */
package com.mivorio.dev710560.app822050;

import android.widget.Toast;

final class Audio348932$19 implements Runnable {
	final Audio348932 outer;

	Audio348932$19(final Audio348932 audio) {
		outer = audio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
