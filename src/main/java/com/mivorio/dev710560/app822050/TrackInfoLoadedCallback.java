/*
 * Fills the owner's track info fields when a lookup finishes. Title and description always come
 * from the item; artist, album and year come from the result, or are blank when it is null. It
 * then refreshes the views and opens dialog 2 in place of dialog 3.
 */
package com.mivorio.dev710560.app822050;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio348987  owner;
	final AudioItem item;

    TrackInfoLoadedCallback(Audio348987  owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfoPanel();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.stopTrackInfoLoading();
		owner.showDialog(2);
	}

}
