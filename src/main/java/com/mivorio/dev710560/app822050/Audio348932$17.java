/*
 * Track-info callback for one AudioItem: it closes dialog 3, fills the outer object's info fields
 * and shows dialog 2.
 */
package com.mivorio.dev710560.app822050;

final class Audio348932$17 implements TrackInfoCallback {
	final AudioItem item;
	final Audio348932 outer;

	Audio348932$17(final Audio348932 audio, final AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		Audio348932.access$5100(outer);
		outer.infoTitle = item.title;
		String album;
		String genre;
		String artist;
		// A null result leaves artist, album and genre empty; title and location always come from
		// the item and the comment is cleared.
		if (trackinfo != null)
		{
			artist = trackinfo.artist;
			album = trackinfo.album;
			genre = trackinfo.genre;
		} else
		{
			artist = "";
			album = "";
			genre = "";
		}
		outer.infoArtist = artist;
		outer.infoAlbum = album;
		outer.infoGenre = genre;
		outer.infoComment = "";
		outer.infoLocation = item.location;
		Audio348932.access$4900(outer);
		outer.trackInfoChanged = true;
		Audio348932.access$5300(outer);
		outer.showDialog(2);
	}
}
