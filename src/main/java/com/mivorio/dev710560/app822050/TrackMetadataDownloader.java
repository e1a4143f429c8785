package com.mivorio.dev710560.app822050;

/** {@link MetadataFetchTask} under the name Audio349030's status listener gives it. */
public class TrackMetadataDownloader extends MetadataFetchTask {
    public TrackMetadataDownloader(DownloadListener2 listener) {
        super(listener);
    }
}
