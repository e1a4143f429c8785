/*
 * Runnable that shows dialog 2 with only the item's title and description, leaving artist, album,
 * year and shoutcast blank, after removing dialog 3.
 */
package com.mivorio.dev710560.app822050;

final class Audio349949$18 implements Runnable {

    final Audio349949 owner;
    final AudioItem item;

    Audio349949$18(Audio349949 owner, AudioItem item) { this.owner = owner; this.item = item; }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio349949.clearTrackInfo(owner);

        // Here resetTrackInfoState runs before the fields are filled, while the loaded-info
        // callback calls it after setting showingTrackInfo.
        Audio349949.resetTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio349949.refreshTrackInfoViews(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
