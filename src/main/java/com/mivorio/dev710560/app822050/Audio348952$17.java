/*
 * Fills the owner's track-info fields from one AudioItem and the fetched TrackInfo, then swaps
 * dialog 3 for dialog 2. Title and description always come from the item, and artist, album and
 * year come from the TrackInfo.
 */
package com.mivorio.dev710560.app822050;

/**
 * <p>Called when track info is ready for display.
 * <p>If track info is null, empty values are shown.
 */
final class Audio348952$17 implements TrackInfoCallback {
    final Audio348952 owner;
    final AudioItem item;

    Audio348952$17 (Audio348952 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackInfo) {

        this.owner.removeDialog(3);
        Audio348952.access$5100(this.owner);

        this.owner.trackInfoTitle = this.item.title;
        if (null != trackInfo) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // TrackInfo supplies no shoutcast value, so it is blanked in both cases.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        Audio348952.access$4900(this.owner);
        // The flag is set after access$4900 and before access$5300 and showDialog(2).
        this.owner.showingTrackInfo = true;
        Audio348952.access$5300(this.owner);
        this.owner.showDialog(2);
    }
}
