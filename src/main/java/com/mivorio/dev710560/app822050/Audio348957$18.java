/*
 * Shows dialog 2 after closing dialog 3, the player UI and the invalid-tracks UI. Only the item's
 * title and description are filled in; every other track-info field is set to an empty string.
 */
package com.mivorio.dev710560.app822050;

final class Audio348957$18 implements Runnable {
	final Audio348957 owner;
	final AudioItem item;

	Audio348957$18(final Audio348957 owner, final AudioItem item) {
		this.item = item;
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.removePlayerUI();
		owner.removeInvalidTracksUI();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.createTitleView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
