/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description.
 * Artist, album, year and shoutcast are left empty.
 */
package com.mivorio.dev710560.app822050;

	final class Audio349945$18 implements java.lang.Runnable {
		final com.mivorio.dev710560.app822050.Audio349945 outer;
final com.mivorio.dev710560.app822050.AudioItem item;

Audio349945$18(com.mivorio.dev710560.app822050.Audio349945 audio, com.mivorio.dev710560.app822050.AudioItem audioItem)
{
super();
outer = audio;
item = audioItem;
}

@Override
public final void run() {
	outer.removeDialog(3);
	outer.clearTrackInfoState();
	// Here prepareTrackInfo runs before the fields are filled.
	outer.prepareTrackInfo();
	outer.trackInfoTitle = item.title;
	outer.trackInfoArtist = "";
	outer.trackInfoAlbum = "";
	outer.trackInfoYear = "";
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = item.description;
	outer.populateTrackInfo();
	outer.showingTrackInfo = true;
	outer.showDialog(2);
}

	}
