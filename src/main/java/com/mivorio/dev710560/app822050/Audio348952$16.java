/*
 * Passes fetched metadata for one AudioItem to its owner through access$3100. On error only the
 * HTML is kept.
 */
package com.mivorio.dev710560.app822050;

/**
 * <p>Listener for metadata download results.</p>
 */
final class Audio348952$16 implements MetadataFetchTask.DownloadListener2 {
    final Audio348952 owner;
    final AudioItem item;

    Audio348952$16 (Audio348952 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        Audio348952.access$3100(this.owner, this.item, metadata);
    }

    @Override
    public final void onError(String html, int error) {
        // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
        if ((error == -3) || (error == -1)) {
            this.owner.lastBadHtml = html;
        }
    }
}
