/*
 * Track info listener for one AudioItem that removes dialog 3, fills the activity's fields and
 * shows dialog 2. Artist, album and year come from the TrackInfo, or become empty strings when it
 * is null. Title and description always come from the item and shoutcast is always cleared. Unlike
 * ShowTrackInfoRunnable, it calls resetTrackInfo after setting the fields, just before the dialog
 * is shown.
 */
package com.mivorio.dev710560.app822050;

final class TrackInfoCallback implements TrackInfoListener {

    final Audio349956 this$0;
    final AudioItem val$item;

    TrackInfoCallback(Audio349956 audio349956, AudioItem audioitem) {
        this$0 = audio349956;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audio349956.hideRefreshAction(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio349956.refreshList(this$0);
        this$0.showingTrackInfo = true;
        Audio349956.resetTrackInfo(this$0);
        this$0.showDialog(2);
    }
}
