/*
 * Replaces dialog 3 with dialog 2 filled with the item's title and description plus artist, album
 * and year from the lookup result.
 */
package com.mivorio.dev710560.app822050;

final class TrackInfoDialogCallback implements TrackInfoCallback
{
	final Audio349010 context;
	final AudioItem item;
	
	TrackInfoDialogCallback(Audio349010 context, AudioItem item)
	{
		this.context = context;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.context.removeDialog(3);
		Audio349010.resetTrackInfo(this.context);

		this.context.trackInfoTitle = this.item.title;

		// A null result still opens the dialog, with empty artist, album and year fields.
		if(trackInfo != null)
		{
			this.context.trackInfoArtist = trackInfo.artist;
			this.context.trackInfoAlbum = trackInfo.album;
			this.context.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.context.trackInfoArtist = "";
			this.context.trackInfoAlbum = "";
			this.context.trackInfoYear = "";
		}
		
		this.context.trackInfoShoutcast = "";
		this.context.trackInfoDescription = this.item.description;
		Audio349010.updateTrackInfoFields(this.context);
		this.context.showingTrackInfo = true;
		
		// Prepared after the fields are updated and before showDialog, so the dialog opens with
		// the new values.
		Audio349010.prepareTrackInfoDialog(this.context);
		this.context.showDialog(2);
	}
}
