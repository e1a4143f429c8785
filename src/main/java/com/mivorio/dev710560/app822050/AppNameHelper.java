package com.mivorio.dev710560.app822050;

/** {@link AppNames} under the name Audio349951 calls. */
public class AppNameHelper extends AppNames {
}
