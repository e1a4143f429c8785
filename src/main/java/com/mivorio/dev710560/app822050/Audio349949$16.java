/*
 * Passes the metadata from a track metadata fetch to the owner's track-info display, and records
 * the URL whenever the fetch reports network status -1 or -3.
 */
package com.mivorio.dev710560.app822050;

final class Audio349949$16 implements TrackMetadataFetcher.ItemCallback {

    final Audio349949 owner;
    final AudioItem item;

    Audio349949$16(Audio349949 owner, AudioItem item) { this.owner = owner; this.item = item; }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        Audio349949.showTrackInfo(owner, item, trackMetadata);
    }

    @Override
    public final void onStatus(String url, int networkStatus) {
        // Only statuses -1 and -3 are recorded.
        if (networkStatus == -1 || networkStatus == -3) {
            // Only the latest matching URL is kept, because each matching status overwrites
            // lastBadHtml.
            owner.lastBadHtml = url;
        }
    }
}
