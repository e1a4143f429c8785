/*
 * Shows dialog 2 for one AudioItem without fetched details. It dismisses dialog 3, keeps only the
 * item's title and description, blanks artist, album, year and shoutcast, then fills the view and
 * sets showingTrackInfo.
 */
package com.mivorio.dev710560.app822050;

final class Audio349049$18 implements Runnable {
    final Audio349049 this$0;
    final AudioItem item;

    Audio349049$18(Audio349049 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearLocalTrackInfo();
        this.this$0.initOfflineLastFMTextView();
        this.this$0.trackInfoTitle = item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = item.description;

        this.this$0.fillTrackInfoWithTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
