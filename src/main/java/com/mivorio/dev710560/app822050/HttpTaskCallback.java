package com.mivorio.dev710560.app822050;

/** {@link ResultItemCallback} under the name Audio349951 gives the stream status lookup's callback. */
public interface HttpTaskCallback extends ResultItemCallback {
}
