package com.mivorio.dev710560.app822050;

/** {@link TrackInfoLoader} (the track cache) under the name Audio348952 gives it. */
public interface CacheHelper extends TrackInfoLoader {
}
