/*
 * A callback that, once track info arrives for an AudioItem, removes dialog 3, clears the outer
 * object's track fields and refills them from the item and the info. It then refreshes the fields,
 * marks the info as loaded, prepares the view and shows dialog 2.
 */
package com.mivorio.dev710560.app822050;

final class Audio348942$17 implements TrackInfoCallback {
	final Audio348942 outer;
	final AudioItem item;
	Audio348942$17(Audio348942 audio348942, AudioItem audioitem) {
		super();
		outer = audio348942;
		item = audioitem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		Audio348942.clearTrackInfo(outer);
		outer.title = item.title;
		// A null result still completes: artist, album and genre become empty strings, so dialog 2
		// opens either way.
		if (trackinfo != null) {
			outer.artist = trackinfo.artist;
			outer.album = trackinfo.album;
			outer.genre = trackinfo.genre;
		}
		else {
			outer.artist = "";
			outer.album = "";
			outer.genre = "";
		}
		outer.subtitle = "";
		outer.thumbnail = item.thumbnail;
		Audio348942.refreshTrackFields(outer);
		outer.trackInfoLoaded = true;
		Audio348942.prepareView(outer);
		outer.showDialog(2);
	}
}
