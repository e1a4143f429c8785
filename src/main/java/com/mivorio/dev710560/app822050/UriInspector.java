package com.mivorio.dev710560.app822050;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Tells what kind of link a web screen was asked to open, and how to show it. */
public class UriInspector {
    /** The app's own link scheme: mivorio://ScreenClass/page opens that screen of the app. */
    static final String APP_SCHEME = "mivorio";

    public static boolean isAppUri(Uri uri) {
        return APP_SCHEME.equals(uri.getScheme());
    }

    public static boolean isAppScheme(Uri uri) {
        return isAppUri(uri);
    }

    /** A page that the WebView shows itself: a web page or a page shipped with the app. */
    public static boolean isWebAddress(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    public static boolean isLocalUri(Uri uri) {
        return isWebAddress(uri);
    }

    /** The dialable number of a tel: link, without its separators. */
    public static String getPhoneNumber(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        return PhoneNumberUtils.stripSeparators(number == null ? "" : number);
    }

    /** The link as the user reads it, escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    public static String getDisplayName(Uri uri) {
        return getDisplayUrl(uri);
    }

    /** A web address shortened for a message: no http(s):// in front, no slash at the end. */
    public static String formatDisplayUrl(String url) {
        String text = url.replaceFirst("^(?i)https?://", "");
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }

    public static String sanitize(String url) {
        return formatDisplayUrl(url);
    }
}
