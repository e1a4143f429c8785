/*
 * Shows the info dialog for one audio item with no track details. After removing dialog 3, it
 * fills only the title and URL from the item, blanks the other info fields, and shows dialog 2.
 */
package com.mivorio.dev710560.app822050;

final class TrackInfoSuccessTask implements Runnable {
    final Audio349040 activity;

    final AudioItem audioItem;

    TrackInfoSuccessTask(final Audio349040 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio349040.access$5100(this.activity);
        Audio349040.access$5300(this.activity);
        this.activity.infoTitle = this.audioItem.title;
        // These are blanked so the dialog shows nothing left over from an item viewed earlier.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoUrl = this.audioItem.url;
        Audio349040.access$4900(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
