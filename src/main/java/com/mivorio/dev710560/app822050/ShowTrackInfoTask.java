/*
 * Fills Audio349944's track-info fields from the item alone: the title and description are kept,
 * and artist, album, year and shoutcast are blanked. It then marks the info as shown and shows
 * dialog 2 after removing dialog 3.
 */
package com.mivorio.dev710560.app822050;

final class ShowTrackInfoTask implements Runnable {
    final Audio349944 audio;
    final AudioItem item;

    ShowTrackInfoTask(Audio349944 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Here prepareTrackInfo runs before the fields are set, while TrackInfoListener calls it
        // after the views are refreshed.
        audio.prepareTrackInfo();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
