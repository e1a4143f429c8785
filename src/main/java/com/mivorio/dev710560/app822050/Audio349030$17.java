/*
 * Callback that fills the owner's track-info fields for the captured item, dismisses dialog 3 and
 * shows dialog 2.
 */
package com.mivorio.dev710560.app822050;

import com.mivorio.dev710560.app822050.TrackInfo.TrackInfoCallback;

final class Audio349030$17 implements TrackInfoCallback {

	final Audio349030 owner;
	final AudioItem item;

	Audio349030$17(final Audio349030 _owner, final AudioItem _item) {
		owner = _owner;
		item = _item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo _trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		if (_trackInfo != null) {
			owner.trackInfoArtist = _trackInfo.artist;
			owner.trackInfoAlbum = _trackInfo.album;
			owner.trackInfoYear = _trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The flag is set before showDialog, so the dialog is built with showingTrackInfo already
		// true.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
