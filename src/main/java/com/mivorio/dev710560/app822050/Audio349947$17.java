/*
 * Callback that swaps dialog 3 for dialog 2, filling the outer object's track-info fields from the
 * loaded TrackInfo and the captured item before showing it.
 */
package com.mivorio.dev710560.app822050;

final class Audio349947$17 implements TrackInfoCallback
{
    final Audio349947 outer;

    final AudioItem val$item;

    Audio349947$17(Audio349947 outerInstance, AudioItem item)
    {
        outer = outerInstance;
        val$item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        outer.removeDialog(3);

        outer.removeTrackInfoDialog();
        
        outer.trackInfoTitle = val$item.title;

        // A null TrackInfo blanks artist, album and year rather than keeping values from an
        // earlier item; title and description come from the item in both cases.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // The shoutcast field is cleared on every call, since neither the item nor the TrackInfo
        // supplies it.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;

        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.displayTrackInfo();
        outer.showDialog(2);
    }
}
