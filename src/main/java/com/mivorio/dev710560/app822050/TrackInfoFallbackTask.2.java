/*
 * Shows only the item's own title and description. It dismisses dialog 3, calls the owner's clear
 * and stop-loading methods, blanks artist, album, year and shoutcast, then refreshes the views and
 * opens dialog 2.
 */
package com.mivorio.dev710560.app822050;

final class TrackInfoFallbackTask implements Runnable {

	final Audio348987  owner;
	final AudioItem item;

    TrackInfoFallbackTask(Audio348987  owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoPanel();
		owner.stopTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
