/*
 * Download callback for one audio item. It passes loaded metadata, together with that item, to a
 * helper of the outer Audio349943, and for failure status -3 or -1 it keeps the returned HTML in
 * lastBadHtml.
 */
package com.mivorio.dev710560.app822050;

final class Audio349943$16 implements DownloadListener2 {
    final /* synthetic */ Audio349943 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio349943$16(Audio349943 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        Audio349943.access$3100(this.this$0, this.val$item, trackMetadata);
    }

    @Override
    public final void onFailure(String html, int status) {
        if (status == -3 || status == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
