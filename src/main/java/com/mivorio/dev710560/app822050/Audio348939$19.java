/*
 * Runnable that removes dialog 3 and shows a long toast saying track information could not be
 * fetched.
 */
package com.mivorio.dev710560.app822050;

import android.widget.Toast;

final class Audio348939$19 implements java.lang.Runnable
{
	final Audio348939 activity;
	Audio348939$19(final Audio348939 activity)
	{
		this.activity=activity;		
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}

}
