/*
 * Fills the owner's track-info fields from the track alone: title and description come from the
 * track, while artist, album, year and shoutcast are set to empty strings. It then refreshes the
 * notification and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev710560.app822050;

/**
 * Shows the track info dialog using only the track's own title and description
 *
 */
final class ShowTrackInfoRunnable implements Runnable {

	private final Audio349948 owner;
	private final AudioItem track;
	
	ShowTrackInfoRunnable(Audio349948 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.releaseWakeLockIfReleasable();
		owner.acquirePlayerWakeLockIfNeeded();
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.updateNotification();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
