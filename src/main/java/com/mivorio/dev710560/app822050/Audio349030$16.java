/*
 * Download listener that passes fetched metadata to the owner's showTrackInfo for the captured
 * item.
 */
package com.mivorio.dev710560.app822050;

final class Audio349030$16 implements TrackMetadataDownloader.DownloadListener2 {

	final Audio349030 owner;
	final AudioItem item;

	Audio349030$16(final Audio349030 _owner, final AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onMetadata(final TrackMetadata _metadata) {
		owner.showTrackInfo(item, _metadata);
	}

	@Override
	public final void onError(final String _responseBody, final int _error_id) {
		// Only error ids -3 and -1 store the response body in owner.lastBadPage; every other error
		// is ignored.
		if (_error_id == -3
			|| _error_id == -1)
			owner.lastBadPage = _responseBody;
	}
}
