/*
 * A listener bound to one Audio348942 and AudioItem: fetched metadata goes to
 * Audio348942.applyMetadata, and some errors store their message.
 */
package com.mivorio.dev710560.app822050;

final class Audio348942$16 implements MetadataFetchTask.DownloadListener2 {
	final Audio348942 outer;
	final AudioItem item;
	Audio348942$16(Audio348942 audio348942, AudioItem audioitem) {
		super();
		outer = audio348942;
		item = audioitem;
	}
	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		Audio348942.applyMetadata(outer, item, trackmetadata);
	}
	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 set errorMessage; any other code leaves it unchanged.
		if (i == -3 || i == -1) {
			outer.errorMessage = s;
		}
	}
}
