/*
 * Runnable that shows the track-info dialog for an item using only its title and description,
 * after clearing the cached thumbnail.
 */
package com.mivorio.dev710560.app822050;

final class Audio349030$18 implements Runnable {

	final Audio349030 owner;
	final AudioItem item;

	Audio349030$18(final Audio349030 _owner, final AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearCachedThumbnail();
		owner.onPauseMaybeRefreshTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// A bitmap fetch is tried before the flag is set and dialog 2 is shown.
		owner.tryToGetBitmapNow();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
