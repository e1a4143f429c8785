/*
 * Callback for loaded track info: it removes dialog 3, refills the owner's track-info fields from
 * the item and the loaded info, refreshes the views, then shows dialog 2.
 */
package com.mivorio.dev710560.app822050;

final class Audio349949$17 implements TrackInfoCallback {

    final Audio349949 owner;
    final AudioItem item;

    Audio349949$17(Audio349949 owner, AudioItem item) { this.owner = owner; this.item = item; }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio349949.clearTrackInfo(owner);

        // Title and description come from the item itself, not from the loaded info.
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so values from an earlier track don't linger.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio349949.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;

        Audio349949.resetTrackInfoState(owner);
        owner.showDialog(2);
    }
}
