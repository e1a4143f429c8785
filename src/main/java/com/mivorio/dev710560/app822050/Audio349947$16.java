/*
 * Listener for one captured AudioItem: it passes fetched metadata on to the outer object, and on
 * an error with code -1 or -3 stores the response text in the outer lastHtml field.
 */
package com.mivorio.dev710560.app822050;

final class Audio349947$16 implements MetadataFetchTask.DownloadListener2
{
    final Audio349947 outer;

    final AudioItem val$item;

    Audio349947$16(Audio349947 outerInstance, AudioItem item)
    {
        outer = outerInstance;
        val$item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata)
    {
        outer.setTrackMetadata(val$item, trackMetadata);
    }

    @Override
    public final void onError(String response, int code)
    {
        // Codes -3 and -1 fall out of the switch and reach the assignment; every other code
        // returns without changing anything.
        switch (code)
        {
            default:
                return;
            case -3:
            case -1:
        }
        outer.lastHtml = response;
    }
}
