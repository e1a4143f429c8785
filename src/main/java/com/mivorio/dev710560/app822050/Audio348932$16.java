/*
 * Download listener for one AudioItem that passes received metadata, with that item, to the outer
 * Audio348932.
 */
package com.mivorio.dev710560.app822050;

final class Audio348932$16 implements MetadataFetchTask.DownloadListener2 {
	final AudioItem item;
	final Audio348932 outer;

	Audio348932$16(final Audio348932 audio, final AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		Audio348932.access$3100(outer, item, trackmetadata);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Codes -3 and -1 store the message in fetchErrorMessage; every other code is ignored.
		if (code == -3 || code == -1)
		{
			outer.fetchErrorMessage = message;
			return;
		}
	}
}
