/*
 * Passes a metadata fetch result for one AudioItem to its Audio349957 owner: metadata goes to
 * showTrackInfo, and on error codes -3 or -1 the returned html is kept in lastBadHtml.
 */
package com.mivorio.dev710560.app822050;

final class ItemDownloadListener implements MetadataFetchTask.DownloadListener2 {
    final Audio349957 owner;
    final AudioItem item;

    ItemDownloadListener(Audio349957 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int error) {
        if ((error == -3) || (error == -1)) {
            owner.lastBadHtml = html;
        }
    }

}
