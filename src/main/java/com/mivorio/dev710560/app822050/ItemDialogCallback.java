/*
 * Receives track metadata lookup results for one audio item and passes them to Audio349010 to
 * display.
 */
package com.mivorio.dev710560.app822050;

final class ItemDialogCallback implements TrackMetadataFetcher.ItemCallback
{
	final Audio349010 context;
	final AudioItem item;
	
	ItemDialogCallback(Audio349010 context, AudioItem item)
	{
		this.context = context;
		this.item = item;
	}
	@Override
	public final void onResult(TrackMetadata metadata)
	{
		Audio349010.showTrackInfo(this.context, this.item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only error codes -3 and -1 record the URL in lastBadHtml; every other code is ignored.
		if(errorCode == -3 || errorCode == -1)
			this.context.lastBadHtml = url;
	}
	
}
