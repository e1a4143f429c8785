/*
 * Runnable that closes dialog 3, fills the outer object's info fields with the item's title and
 * location and empty text elsewhere, marks trackInfoChanged and shows dialog 2.
 */
package com.mivorio.dev710560.app822050;

final class Audio348932$18 implements Runnable {
	final AudioItem item;
	final Audio348932 outer;

	Audio348932$18(final Audio348932 audio, final AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio348932.access$5100(outer);
		Audio348932.access$5300(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoLocation = item.location;
		Audio348932.access$4900(outer);
		outer.trackInfoChanged = true;
		outer.showDialog(2);
	}
}
