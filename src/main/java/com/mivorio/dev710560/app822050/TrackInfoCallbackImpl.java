/*
 * Handles a track-info result by copying artist, album and year from the TrackInfo, or empty
 * strings when it is null, while title and description always come from the track. It then updates
 * the notification, sets showingTrackInfo, acquires the player wake lock if needed and shows
 * dialog 2.
 */
package com.mivorio.dev710560.app822050;

/**
 * Callback to handle the result of an attempt to get track info
 *
 */
final class TrackInfoCallbackImpl implements TrackInfoCallback {
	private final Audio349948 owner;
	private final AudioItem track;
	
	TrackInfoCallbackImpl(Audio349948 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		owner.removeDialog(3);
		owner.releaseWakeLockIfReleasable();
		owner.trackInfoTitle = track.title;
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.updateNotification();
		owner.showingTrackInfo = true;
		owner.acquirePlayerWakeLockIfNeeded();
		owner.showDialog(2);
	}
}
