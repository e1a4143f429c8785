/*
 * Shows track info for one audio item once a lookup answers. It removes dialog 3, fills the
 * activity's info fields from the item and the returned track info, marks the info as shown, and
 * then shows dialog 2.
 */
package com.mivorio.dev710560.app822050;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio349040 activity;

    final AudioItem audioItem;

    TrackInfoCallback(final Audio349040 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio349040.access$5100(this.activity);
        this.activity.infoTitle = this.audioItem.title;
        // A null result sets artist, album and genre to empty strings, so no values from an
        // earlier item remain.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoUrl = this.audioItem.url;
        Audio349040.access$4900(this.activity);
        this.activity.trackInfoShown = true;
        Audio349040.access$5300(this.activity);
        this.activity.showDialog(2);
    }
}
