package com.mivorio.dev710560.app822050;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/** Opens links in other apps: the store, the browser, and the like. */
public class IntentHelper {
    static final String PLAY_STORE_PACKAGE = "com.android.vending";
    private static Context appContext;

    /** Called by every screen when it is created, so the static checks can ask the system. */
    static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The Amazon form of a store sublink: "details?id=pkg" gives "android?p=pkg"; any other
     * sublink has no Amazon id and gives "".
     */
    public static String extractAmazonId(String subLink) {
        String prefix = "details?id=";
        if (subLink == null || !subLink.startsWith(prefix)) {
            return "";
        }
        String id = subLink.substring(prefix.length());
        int end = id.indexOf('&');
        return "android?p=" + (end < 0 ? id : id.substring(0, end));
    }

    /** True when the Google Play store app is installed. */
    public static boolean isGooglePlayAvailable() {
        if (appContext == null) {
            return false;
        }
        try {
            appContext.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The market:// link of a store sublink when an installed app opens it, else null. */
    public static String resolvePackage(Context context, String subLink) {
        String link = "market://" + subLink;
        return canOpen(context, link) ? link : null;
    }

    /**
     * Opens the first link, or the second when no app opens the first; when neither opens, a
     * toast says so.
     */
    public static void openLink(Context context, String link, String fallbackLink) {
        if (!open(context, link) && !open(context, fallbackLink)) {
            Toast.makeText(context, R.string.no_app_found_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean canOpen(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    private static boolean open(Context context, String link) {
        if (link == null || !canOpen(context, link)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The intent that hands a link on: sms and smsto links open a new message, others a viewer. */
    public static Intent buildIntent(Uri uri, String scheme) {
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens a link of the app's own scheme, mivorio://ScreenClass/page: the screen of this app
     * named by the host, with the page (when there is one) as its NAVIGATION_PAGE. False when the
     * app has no such screen.
     */
    public static boolean launchUri(Context context, Uri uri) {
        Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + uri.getHost());
        String page = uri.getPath();
        if (page != null && !page.equals("") && !page.equals("/")) {
            intent.putExtra(context.getPackageName() + ".NAVIGATION_PAGE", page);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean tryOpenUri(Context context, Uri uri) {
        return launchUri(context, uri);
    }

    /** Opens a web address in the browser; throws ActivityNotFoundException when there is none. */
    public static void openUrlInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openInBrowser(Context context, String url) {
        openUrlInBrowser(context, url);
    }
}
