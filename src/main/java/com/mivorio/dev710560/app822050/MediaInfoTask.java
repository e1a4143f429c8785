package com.mivorio.dev710560.app822050;

/** {@link TrackInfoStatus} under the name Audio349030 gives a running track-info lookup. */
public interface MediaInfoTask extends TrackInfoStatus {
}
