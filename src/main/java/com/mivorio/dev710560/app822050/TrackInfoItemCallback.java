/*
 * Sends successful metadata fetches to owner.onTrackInfo for this track. On failure, only error
 * codes -3 and -1 keep the returned HTML in owner.lastBadHtml, and any other code is ignored.
 */
package com.mivorio.dev710560.app822050;

/**
 * Callback for the result of fetching track metadata
 *
 */
final class TrackInfoItemCallback implements MetadataFetchTask.ItemCallback {
	private final Audio349948 owner;
	private final AudioItem track;
	
	TrackInfoItemCallback(Audio349948 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onSuccess(TrackMetadata metadata) {
		owner.onTrackInfo(track, metadata);
	}

	@Override
	public final void onFailure(String html, int errorCode) {
		switch (errorCode) {
		case -3:
			//$FALL-THROUGH$
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}	
}
