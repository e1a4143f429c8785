/*
 * Fills the track info fields from a TrackInfo result plus the item's own title and description,
 * refreshes the views, and marks info as showing. It then swaps any open info dialog for dialog 2.
 */
package com.mivorio.dev710560.app822050;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio348969 audio;
	final AudioItem item;

	TrackInfoReadyCallback(Audio348969 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings instead of leaving them null.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.populateTrackInfoViews();
		audio.showingTrackInfo = true;
		// The old dialog is dismissed only after the views are filled, just before dialog 2 opens.
		audio.dismissTrackInfoDialog();
		audio.showDialog(2);
	}
}
