/*
 * Callback that fills the owner's track info from a TrackInfo result and the item's title and
 * description. It then refreshes the display, stops playback and shows dialog 2. It follows the
 * same order as the reset task, except that playback stops after the display update rather than
 * before.
 */
package com.mivorio.dev710560.app822050;

final class Audio349953TrackInfoListener implements TrackInfoCallback {
    final Audio349953 owner;
    final AudioItem item;

    Audio349953TrackInfoListener(Audio349953 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio349953.resetTrackInfo(owner);
        String s = item.title;
        owner.trackInfoTitle = s;
        // A null result leaves artist, album and year empty, which gives the same fields as the
        // reset task.
        if (trackinfo != null) {
            s = trackinfo.artist;
            owner.trackInfoArtist = s;
            s = trackinfo.album;
            owner.trackInfoAlbum = s;
            s = trackinfo.year;
            owner.trackInfoYear = s;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoComment = "";
        s = item.description;
        owner.trackInfoDescription = s;
        Audio349953.updateDisplay(owner);
        owner.trackInfoShown = true;
        // Playback stops only after the new values are shown, just before the dialog opens.
        Audio349953.stopPlayback(owner);
        owner.showDialog(2);
    }
}
