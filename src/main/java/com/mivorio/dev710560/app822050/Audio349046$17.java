/*
 * Track-info callback tied to an Audio349046 and one AudioItem: it removes dialog 3, resets the
 * track-info state, fills the fields from the item and result, then updates the view and shows
 * dialog 2.
 */
package com.mivorio.dev710560.app822050;

final class Audio349046$17 implements TrackInfoCallback {
    final Audio349046 this$0;
    final AudioItem item;

    Audio349046$17(Audio349046 audio, AudioItem audioitem) {
        super();
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void onInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of keeping earlier values; the
        // shoutcast field is blanked in both cases.
        if(trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoView();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoView();
        this$0.showDialog(2);
    }
}
