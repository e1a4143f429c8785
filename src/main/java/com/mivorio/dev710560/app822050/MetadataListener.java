/*
 * Forwards the result of a track metadata download to Audio349944: a success goes to showTrackInfo
 * along with the item, and a failure keeps the HTML only when the code is -3 or -1.
 */
package com.mivorio.dev710560.app822050;

final class MetadataListener implements DownloadListener2 {

    final Audio349944 audio;
    final AudioItem item;

    MetadataListener(Audio349944 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onFailure(String html, int message) {
        if (message == -3 || message == -1) {
            audio.lastBadHtml = html;
       }
    }
}
