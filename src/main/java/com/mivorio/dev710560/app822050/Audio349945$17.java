/*
 * Track-info callback for one item: it removes dialog 3, clears and refills the outer activity's
 * track-info fields, then shows dialog 2. Title and description always come from the item, and a
 * null TrackInfo leaves artist, album and year empty.
 */
package com.mivorio.dev710560.app822050;

	final class Audio349945$17 implements com.mivorio.dev710560.app822050.TrackInfoCallback {
		final com.mivorio.dev710560.app822050.Audio349945 outer;
final com.mivorio.dev710560.app822050.AudioItem item;

Audio349945$17(com.mivorio.dev710560.app822050.Audio349945 audio, com.mivorio.dev710560.app822050.AudioItem audioItem)
{
super();
outer = audio;
item = audioItem;
}

@Override
public final void onTrackInfo(com.mivorio.dev710560.app822050.TrackInfo trackInfo) {
	outer.removeDialog(3);
	outer.clearTrackInfoState();
	outer.trackInfoTitle = item.title;
	if (trackInfo != null) {
		outer.trackInfoArtist = trackInfo.artist;
		outer.trackInfoAlbum = trackInfo.album;
		outer.trackInfoYear = trackInfo.year;
	} else {
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
	}
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = item.description;
	// All fields are set before populateTrackInfo, and prepareTrackInfo runs after it, in the
	// opposite order from Audio349945$18.
	outer.populateTrackInfo();
	outer.showingTrackInfo = true;
	outer.prepareTrackInfo();
	outer.showDialog(2);
}

	}
