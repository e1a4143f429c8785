package com.mivorio.dev710560.app822050;

/** {@link TrackInfoStatus} under the name several screens give a running track-info lookup. */
public interface TrackInfoTask extends TrackInfoStatus {
}
