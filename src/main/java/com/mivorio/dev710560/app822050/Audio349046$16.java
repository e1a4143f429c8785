/*
 * Callback tied to an Audio349046 and one AudioItem for a metadata fetch: a result is shown as
 * that item's track info, and a failure's text is kept only for codes -3 and -1.
 */
package com.mivorio.dev710560.app822050;

final class Audio349046$16 implements MetadataFetchTask.ItemCallback {
    final Audio349046 this$0;
    final AudioItem item;

    Audio349046$16(Audio349046 audio, AudioItem audioitem) {
        super();
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata) {
        this$0.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onFailure(String s, int i) {
        if(i != -3 && i != -1) {
            return;
        } else {
            this$0.lastBadHtml = s;
            return;
        }
    }
}
