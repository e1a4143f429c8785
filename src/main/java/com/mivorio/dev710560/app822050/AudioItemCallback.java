/*
 * Metadata listener for one AudioItem: fetched metadata is passed with that item to
 * Audio349956.showTrackInfo, and some error messages are kept on the activity.
 */
package com.mivorio.dev710560.app822050;

final class AudioItemCallback implements MetadataFetchTask.DownloadListener2 {

	final Audio349956 this$0;
	final AudioItem val$audioItem;
	
	AudioItemCallback(Audio349956 audio349956, AudioItem audioitem) {
		this$0 = audio349956;
		val$audioItem = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		Audio349956.showTrackInfo(this$0, val$audioItem, trackMetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 store the message in lastBadHtml; any other code is ignored.
		switch (i) {
		default: break;

		case -3: 
		case -1: 
			this$0.lastBadHtml = s;
			break;
		}
	}
}
