/*
 * Listener bound to one activity and item; it hands loaded metadata to the activity's detail
 * display and records selected file names.
 */
package com.mivorio.dev710560.app822050;

final class Audio348939$16 implements TrackFetcher.DownloadListener2
{
	final Audio348939 activity;
	final AudioItem item;
	Audio348939$16(final Audio348939 activity, final AudioItem item)
	{
		this.activity=activity;
		this.item=item;		
	}

	@Override
	public final void onTrackLoaded(final TrackMetadata metadata)
	{		
		this.activity.showTrackDetails(this.item,metadata);
	}

	@Override
	public final void onFileSelected(final String s,final int n)
	{
	
		// Other codes leave downloadedFile unchanged.
		if(n == -3||n == -1)
		{
			this.activity.downloadedFile=s;}
	}}
