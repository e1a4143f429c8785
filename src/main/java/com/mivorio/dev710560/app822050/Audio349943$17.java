/*
 * Runs when track info for one item has been fetched: it dismisses dialog 3, fills the outer
 * Audio349943's track-info fields from the item and the result, and then shows dialog 2.
 */
package com.mivorio.dev710560.app822050;

final class Audio349943$17 implements TrackInfoCallback {
    final /* synthetic */ Audio349943 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio349943$17(Audio349943 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio349943.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings,
        // while the title and description always come from the item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio349943.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio349943.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
