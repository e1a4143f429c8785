/*
 * Runnable that shows track info for one AudioItem using only the item's own title and
 * description. It removes dialog 3, clears the owner's fields, blanks artist, album, year and
 * shoutcast, refreshes the views, then shows dialog 2.
 */
package com.mivorio.dev710560.app822050;

final class ItemLoadTask implements Runnable {
    final Audio349957 owner;
    final AudioItem item;

    ItemLoadTask(Audio349957 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio349957.clearTrackInfo(owner);
        Audio349957.hideRefreshMenuItem(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio349957.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
