/*
 * Replaces dialog 3 with dialog 2 filled only from the item's own title and description, with
 * artist, album, year and shoutcast fields left empty.
 */
package com.mivorio.dev710560.app822050;

final class ResetDialogRunnable implements Runnable
{
	private final Audio349010 context;
	private final AudioItem item;

	ResetDialogRunnable(Audio349010 context, AudioItem item)
	{
		this.context = context;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.context.removeDialog(3);
		Audio349010.resetTrackInfo(this.context);
		
		Audio349010.prepareTrackInfoDialog(this.context);

		this.context.trackInfoTitle = this.item.title;
		this.context.trackInfoArtist = "";
		this.context.trackInfoAlbum = "";
		this.context.trackInfoYear = "";
		this.context.trackInfoShoutcast = "";
		this.context.trackInfoDescription = this.item.description;
		// Called after every field is assigned so the dialog shows these values and not leftovers
		// from a previous track.
		Audio349010.updateTrackInfoFields(this.context);
		
		this.context.showingTrackInfo = true;
		this.context.showDialog(2);
	}
}
