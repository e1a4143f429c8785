/*
 * Runnable that closes dialog 3, resets track info, stops playback, fills in only the item's title
 * and description, refreshes the display and shows dialog 2.
 */
package com.mivorio.dev710560.app822050;

final class Audio349953ResetTask implements Runnable {
    final Audio349953 owner;
    final AudioItem item;

    Audio349953ResetTask(Audio349953 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio349953.resetTrackInfo(owner);
        Audio349953.stopPlayback(owner);
        // Fields are set after resetTrackInfo so the reset cannot clear them, and before
        // updateDisplay and showDialog so both see the new values.
        String s = item.title;
        owner.trackInfoTitle = s;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoComment = "";
        s = item.description;
        owner.trackInfoDescription = s;
        Audio349953.updateDisplay(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
