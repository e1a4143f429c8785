/*
 * Fills the owner's track-info fields for one AudioItem from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2. Artist, album and year come from the TrackInfo, or are blanked when
 * it is null. Title and description always come from the item, and the shoutcast field is always
 * blanked.
 */
package com.mivorio.dev710560.app822050;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio349957 owner;
    final AudioItem item;

    TrackInfoCallback(Audio349957 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        owner.removeDialog(3);
        Audio349957.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio349957.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio349957.hideRefreshMenuItem(owner);
        owner.showDialog(2);
    }

}
