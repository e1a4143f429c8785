/*
 * A Runnable that removes dialog 3, clears the info state and any info dialog, and then shows only
 * the item's own title and description with the other fields blank. It then marks info as showing
 * and opens dialog 2.
 */
package com.mivorio.dev710560.app822050;

final class TrackInfoFallbackTask implements Runnable {
	final Audio348969 audio;
	final AudioItem item;

	TrackInfoFallbackTask(Audio348969 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.dismissTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.populateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
