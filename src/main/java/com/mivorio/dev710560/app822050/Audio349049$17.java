/*
 * Receives fetched track info for one AudioItem and shows it. It dismisses dialog 3 and resets the
 * host's track-info fields, then fills artist, album and year from the result, or blanks them when
 * it is null. Title and description always come from the item; it then fills the view, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev710560.app822050;

final class Audio349049$17 implements TrackInfoCallback {
    final Audio349049 this$0;
    final AudioItem item;

    Audio349049$17(Audio349049 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearLocalTrackInfo();
        this.this$0.trackInfoTitle = item.title;

        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = item.description;

        this.this$0.fillTrackInfoWithTrackInfo();
        this.this$0.showingTrackInfo = true;

        this.this$0.initOfflineLastFMTextView();
        this.this$0.showDialog(2);
    }
}
