/*
 * Callback for a metadata fetch that is bound to one Audio349953 and one AudioItem when it is
 * created. It passes received metadata to Audio349953.applyMetadata and keeps an error message
 * only for certain codes.
 */
package com.mivorio.dev710560.app822050;

final class Audio349953DownloadListener implements MetadataFetchTask.DownloadListener2 {
    final Audio349953 owner;
    final AudioItem item;

    Audio349953DownloadListener(Audio349953 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        Audio349953.applyMetadata(owner, item, trackmetadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message on the owner; errors with any other code are
        // dropped.
        if (code == -3 || code == -1) {
            owner.errorMessage = message;
        }
    }
}
