package com.mivorio.dev710560.app822050;

/** {@link TrackInfoStatus} under another name the screens keep a running lookup by. */
public interface TrackInfoTask extends TrackInfoStatus {
}
