/*
 * Passes a metadata fetch result for one item to Audio348969: the data goes to showTrackInfo,
 * error codes -3 and -1 store the HTML in lastBadHtml, and other errors are dropped.
 */
package com.mivorio.dev710560.app822050;

final class TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener2 {
	final Audio348969 audio;
	final AudioItem item;

	TrackInfoDownloadListener(Audio348969 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata box) {
		audio.showTrackInfo(item, box);
	}

	@Override
	public final void onError(String html, int error) {
		if (error == -3 ||
			error == -1) {
			audio.lastBadHtml = html;
		}
	}
}
