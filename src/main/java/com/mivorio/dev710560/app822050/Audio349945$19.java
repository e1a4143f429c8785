/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev710560.app822050;

	final class Audio349945$19 implements java.lang.Runnable {
		final com.mivorio.dev710560.app822050.Audio349945 outer;

Audio349945$19(com.mivorio.dev710560.app822050.Audio349945 audio)
{
super();
outer = audio;
}

@Override
public final void run() {
	outer.removeDialog(3);
	android.widget.Toast.makeText(outer, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
}

	}
