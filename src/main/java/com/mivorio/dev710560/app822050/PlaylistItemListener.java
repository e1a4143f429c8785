/*
 * Receives one audio item's metadata download outcome: a result is passed with the item to
 * Audio349040.access$3100, and error codes -3 and -1 store the message in the activity's
 * metadataErrorMessage.
 */
package com.mivorio.dev710560.app822050;

final class PlaylistItemListener implements MetadataDownloader.DownloadListener2 {
    final Audio349040 activity;

    final AudioItem audioItem;

    PlaylistItemListener(final Audio349040 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onError(final String message, final int n) {
        // Other codes are ignored; both listed cases fall through to the empty default.
        switch (n) {
        case -3:
        case -1:
            this.activity.metadataErrorMessage = message;
        default: {}
        }
    }

    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        Audio349040.access$3100(this.activity, this.audioItem, trackMetadata);
    }
}
