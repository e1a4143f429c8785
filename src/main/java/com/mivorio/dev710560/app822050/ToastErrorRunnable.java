/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev710560.app822050;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable
{

	private final Audio349010 context;

	ToastErrorRunnable(Audio349010 context)
	{
		this.context = context;
	}

	@Override
	public final void run()
	{
		this.context.removeDialog(3);
		Toast.makeText(this.context, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
