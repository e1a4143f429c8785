/*
 * Callback that, once track details arrive, fills the activity's track fields from the item and
 * the result, then shows dialog 2.
 */
package com.mivorio.dev710560.app822050;

final class Audio348939$17 implements TrackInfoCallback
{
	final Audio348939 activity;
	final AudioItem item;
	Audio348939$17(final Audio348939 activity, final AudioItem item)
	{
		this.activity=activity;
		this.item=item;		
	}

	@Override
	public final void onDetailsLoaded(final TrackInfo trackinfo)
	{
		this.activity.removeDialog(3);
		this.activity.resetTrackDialog();
		this.activity.trackTitle=this.item.title;
		// On a null result, artist, album and genre become empty strings rather than being read
		// from it.
		if(trackinfo != null)
		{
			this.activity.trackArtist=trackinfo.artist;
			this.activity.trackAlbum=trackinfo.album;
			this.activity.trackGenre=trackinfo.genre;}
		else
		{
			this.activity.trackArtist="";
			this.activity.trackAlbum="";
			this.activity.trackGenre="";}
		this.activity.trackDetails="";
		this.activity.trackFile=this.item.file;
		this.activity.applyTrackInfo();
		this.activity.showingTrackInfo=true;
		this.activity.refreshTrackViews();
		// Shown last, after every field is set and views refreshed.
		this.activity.showDialog(2);
	}

}
