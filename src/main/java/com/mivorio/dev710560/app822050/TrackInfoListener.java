/*
 * Receives a TrackInfo result and fills Audio349944's track-info fields. The title and description
 * always come from the item; artist, album and year come from the result, or are blank when it is
 * null. It then refreshes the views, prepares the track info and shows dialog 2.
 */
package com.mivorio.dev710560.app822050;

final class TrackInfoListener implements TrackInfoCallback {

    final Audio349944 audio;
    final AudioItem item;

    TrackInfoListener(Audio349944 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        audio.removeDialog(3);
        audio.resetTrackInfo();

        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with only the item's own text.
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();

        audio.showingTrackInfo = true;
        audio.prepareTrackInfo();
        audio.showDialog(2);
    }
}
