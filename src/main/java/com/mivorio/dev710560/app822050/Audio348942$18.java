/*
 * A runnable that fills the outer object's track fields from the AudioItem alone. It blanks
 * artist, album, genre and subtitle, marks the info as loaded and shows dialog 2, like
 * Audio348942$17 with no track info.
 */
package com.mivorio.dev710560.app822050;

final class Audio348942$18 implements Runnable {
	final Audio348942 outer;
	final AudioItem item;
	Audio348942$18(Audio348942 audio348942, AudioItem audioitem) {
		super();
		outer = audio348942;
		item = audioitem;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio348942.clearTrackInfo(outer);
		Audio348942.prepareView(outer);
		outer.title = item.title;
		outer.artist = "";
		outer.album = "";
		outer.genre = "";
		outer.subtitle = "";
		outer.thumbnail = item.thumbnail;
		Audio348942.refreshTrackFields(outer);
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
