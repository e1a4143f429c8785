/*
 * Handles a track-info result for one item: it closes dialog 3 and the player UI, fills the
 * owner's track-info fields from the item and the result, then shows dialog 2.
 */
package com.mivorio.dev710560.app822050;

import com.mivorio.dev710560.app822050.TrackInfo.TrackInfoCallback;

final class Audio348957$17 implements TrackInfoCallback {
	final Audio348957 owner;
	final AudioItem item;

	Audio348957$17(final Audio348957 owner, final AudioItem item) {
		this.item = item;
		this.owner = owner;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.removePlayerUI();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, so they are never null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is cleared whatever the result.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.createTitleView();
		owner.showingTrackInfo = true;
		owner.removeInvalidTracksUI();
		owner.showDialog(2);
	}
}
