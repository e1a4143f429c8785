/*
 * Opens the track-info dialog without fetched data: it dismisses dialog 3 and shows dialog 2 with
 * only the item's title and description, leaving all other fields empty.
 */
package com.mivorio.dev710560.app822050;

final class Audio349943$18 implements Runnable {
    final /* synthetic */ Audio349943 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio349943$18(Audio349943 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    public final void run() {
        this.this$0.removeDialog(3);
        Audio349943.access$5100(this.this$0);
        // Unlike the fetched-info callback, this calls the outer helper before the fields are
        // filled rather than after.
        Audio349943.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio349943.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
