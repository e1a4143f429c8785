/*
 * Receives metadata-fetch results for one item, passing metadata to owner.showTrackInfo and
 * keeping the HTML text on the owner for error codes -3 and -1.
 */
package com.mivorio.dev710560.app822050;

final class Audio348957$16 implements MetadataFetchTask.DownloadListener2 {
	final Audio348957 owner;
	final AudioItem item;

	Audio348957$16(final Audio348957 owner, final AudioItem item) {
		this.item = item;
		this.owner = owner;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackMetadata) {
		owner.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(final String lastBadHtml, final int n) {
		// Other codes leave lastBadHtml unchanged.
		if (n == -3 || n == -1) {
			owner.lastBadHtml = lastBadHtml;
		}
	}
}
