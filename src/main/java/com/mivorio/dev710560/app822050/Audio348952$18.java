/*
 * Fills the owner's track-info fields from the AudioItem alone, blanking artist, album, year and
 * shoutcast, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev710560.app822050;

/**
 * <p>Shows the item's basic track info without fetched metadata.
 */
final class Audio348952$18 implements Runnable {
    final Audio348952 owner;
    final AudioItem item;

    Audio348952$18 (Audio348952 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        this.owner.removeDialog(3);
        Audio348952.access$5100(this.owner);

        // Unlike the TrackInfo callback, access$5300 runs here before the fields are set rather
        // than after.
        Audio348952.access$5300(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio348952.access$4900(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
