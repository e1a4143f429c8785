/*
 * Passes downloaded metadata for the item to the owner's showTrackInfo. On an error it only stores
 * the message in lastBadHtml, and only for status codes -3 and -1; any other code is ignored.
 */
package com.mivorio.dev710560.app822050;

final class TrackInfoMetadataCallback implements MetadataDownloader.DownloadListener2 {

	final Audio348987  owner;
	final AudioItem item;
	
    TrackInfoMetadataCallback(Audio348987  owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String errorMessage, int httpStatusCode) {
		switch (httpStatusCode) {
			case (-3):
			case (-1):
				owner.lastBadHtml = errorMessage;
		}

	}
}
