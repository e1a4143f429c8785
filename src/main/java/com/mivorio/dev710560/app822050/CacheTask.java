package com.mivorio.dev710560.app822050;

/** {@link TrackInfoLoader} (the track cache) under the name Audio349945 gives it. */
public interface CacheTask extends TrackInfoLoader {
}
