package com.mivorio.dev710560.app822050;

import android.net.Uri;

/**
 * Builds the Uri that a web screen hands to another app. The int that the callers pass
 * (5432, 5418, 5383) is not explained by the code and is not used: the Uri is built from what the
 * caller gives.
 */
public class UriBuilder {

    /** The link itself. */
    public static Uri buildUri(Uri uri, int key) {
        return uri;
    }

    /** A tel: Uri of the phone number. */
    public static Uri buildUri(String phoneNumber, int key) {
        return Uri.fromParts("tel", phoneNumber, null);
    }

    public static Uri buildUriFromString(String phoneNumber, int key) {
        return buildUri(phoneNumber, key);
    }

    /** The link with an http scheme, for the browser: https stays, anything else becomes http. */
    public static Uri toHttpUri(Uri uri) {
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            return uri;
        }
        return uri.buildUpon().scheme("http").build();
    }

    public static Uri toWebUri(Uri uri) {
        return toHttpUri(uri);
    }
}
