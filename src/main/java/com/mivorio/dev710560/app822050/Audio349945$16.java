/*
 * Metadata listener bound to one Audio349945 and one AudioItem. It passes fetched metadata to
 * outer.showTrackInfo for that item.
 */
package com.mivorio.dev710560.app822050;

	final class Audio349945$16 implements MetadataFetchTask.DownloadListener2 {
		final com.mivorio.dev710560.app822050.Audio349945 outer;
final com.mivorio.dev710560.app822050.AudioItem item;

Audio349945$16(com.mivorio.dev710560.app822050.Audio349945 audio, com.mivorio.dev710560.app822050.AudioItem audioItem)
{
super();
outer = audio;
item = audioItem;
}

@Override
public final void onMetadata(com.mivorio.dev710560.app822050.TrackMetadata trackMetadata) {
	outer.showTrackInfo(item, trackMetadata);
}

@Override
public final void onError(String badHtml, int errorCode) {
	// Only error codes -3 and -1 store the returned HTML in outer.lastBadHtml. All other codes are
	// ignored.
	if (errorCode != -3 && errorCode != -1) {
		// not handled
	} else {
		outer.lastBadHtml = badHtml;
	}
}

	}
