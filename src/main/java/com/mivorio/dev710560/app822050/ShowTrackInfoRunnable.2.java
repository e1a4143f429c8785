/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and description. It first
 * removes dialog 3, hides the refresh action and calls resetTrackInfo. Then it clears artist,
 * album, year and shoutcast, refreshes the list and sets showingTrackInfo.
 */
package com.mivorio.dev710560.app822050;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio349956 this$0;
    final AudioItem val$item;

    ShowTrackInfoRunnable(Audio349956 audio349956, AudioItem audioitem) {
        this$0 = audio349956;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio349956.hideRefreshAction(this$0);
        Audio349956.resetTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio349956.refreshList(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
