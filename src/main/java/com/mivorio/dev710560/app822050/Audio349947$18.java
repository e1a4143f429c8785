/*
 * Runnable that removes dialog 3 and shows dialog 2 for the captured item, with only the title and
 * description filled and the other track-info fields blank.
 */
package com.mivorio.dev710560.app822050;

final class Audio349947$18 implements Runnable
{
    final Audio349947 outer;

    final AudioItem val$item;

    Audio349947$18(Audio349947 outerInstance, AudioItem item)
    {
        outer = outerInstance;
        val$item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.removeTrackInfoDialog();
        outer.displayTrackInfo();
        outer.trackInfoTitle = val$item.title;
        // Artist, album, year and the shoutcast field are cleared so that no values from an
        // earlier item remain.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;

        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
