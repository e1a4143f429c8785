/*
 * Runnable that fills the activity's track fields from the item alone, with title and file set and
 * every other field blank, then shows dialog 2.
 */
package com.mivorio.dev710560.app822050;

final class Audio348939$18 implements java.lang.Runnable
{
	final Audio348939 activity;
	final AudioItem item;
	Audio348939$18(final Audio348939 activity, final AudioItem item)
	{
		this.activity=activity;
		this.item=item;		
	}

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackDialog();
    // Views are refreshed here before the fields are filled, not after.
    this.activity.refreshTrackViews();
    this.activity.trackTitle=this.item.title;
    this.activity.trackArtist="";
    this.activity.trackAlbum="";
    this.activity.trackGenre="";
    this.activity.trackDetails="";
    this.activity.trackFile=this.item.file;
    this.activity.applyTrackInfo();
    this.activity.showingTrackInfo=true;
    this.activity.showDialog(2);
  }
}
