/*
 * Runs every test once for each of two web screens, reaching each screen the way a user would.
 * chooseOnHomeScreen taps the screen's title in the home list and captures the intent that starts,
 * and open builds the activity named by that intent and drains the main looper. The tests then
 * drive the screen's WebView through its Robolectric shadow, calling the installed WebViewClient,
 * WebChromeClient and DownloadListener directly. They check what the WebView loads, which intents
 * the activity starts and which toasts it shows.
 */
package com.mivorio.dev710560.app822050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The jobs of the two web screens, each screen started from the home screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebScreenTest {
    /**
     * Extra key that carries a page path for a screen; the screen appends it to its own asset
     * folder, as the second part of opensContentOrNamedPageAndRestoresHistory shows.
     */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev710560.app822050.NAVIGATION_PAGE";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row holds the screen's simple class name, the string id of its entry on the home
        // screen, and the other screen, which the app-scheme link test opens; "{0}" names each run
        // after the screen.
        return Arrays.asList(new Object[][] {
                {"Website612516", R.string.Website612516_activity_title, "Website612518"},
                {"Website612518", R.string.Website612518_activity_title, "Website612516"}});
    }

    private final String screen;
    private final int titleId;
    private final String otherScreen;

    public WebScreenTest(String screen, int titleId, String otherScreen) {
        this.screen = screen;
        this.titleId = titleId;
        this.otherScreen = otherScreen;
    }

    /** Chooses the screen's entry on the home screen and returns the intent that comes out. */
    private Intent chooseOnHomeScreen() {
        // setup() carries the activity through create, start and resume, so the list already holds
        // its entries before it is searched.
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.list);
        String title = home.getString(titleId);
        for (int i = 0; i < list.getCount(); i++) {
            // Compares with String.equals, so the list items must be the title strings themselves.
            if (title.equals(list.getItemAtPosition(i))) {
                // Passes the position as the item id too; getNextStartedActivity then pops the
                // intent that Robolectric recorded for the click.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return shadowOf(home).getNextStartedActivity();
            }
        }
        // Reached only when no item equals the title, so a missing or renamed home entry fails
        // here.
        throw new AssertionError("no entry " + title + " on the home screen");
    }

    private ActivityController<MivorioActivity> open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<MivorioActivity> type = (Class<MivorioActivity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<MivorioActivity> controller = Robolectric.buildActivity(type, intent).setup();
        // Idling runs the work the activity posted during setup, so the assertions see its settled
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static WebView webView(MivorioActivity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static boolean click(WebView webView, String url) {
        // Calls the client directly: true means the activity took the link itself (handed it on or
        // showed a toast), false means the WebView loads it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    @Test
    public void opensContentOrNamedPageAndRestoresHistory() throws Exception {
        // The component class is the package name plus "." plus the screen, so each screen class
        // must sit in the package equal to the application id.
        Intent intent = chooseOnHomeScreen();
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + "." + screen,
                intent.getComponent().getClassName());
        MivorioActivity activity = open(intent).get();
        // Looks up the string resource named after the screen plus "_webview_content"; if it is
        // missing, the identifier is 0 and getString throws.
        String content = activity.getString(activity.getResources().getIdentifier(
                screen + "_webview_content", "string", activity.getPackageName()));
        assertEquals(content, shadowOf(webView(activity)).getLastLoadedUrl());
        // Opening the asset proves the content URL names a packaged file; the substring assumes
        // the URL starts with the asset prefix.
        activity.getAssets().open(content.substring("file:///android_asset/".length())).close();
        // the ad stand-in leaves the ad layout empty
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());

        // With the extra "/page2.html", the Website612516 screen must load its asset folder
        // Website612516 followed by /page2.html instead of its content URL.
        MivorioActivity paged = open(new Intent(intent).putExtra(NAVIGATION_PAGE, "/page2.html")).get();
        assertEquals("file:///android_asset/" + screen + "/page2.html",
                shadowOf(webView(paged)).getLastLoadedUrl());
        paged.getAssets().open(screen + "/page2.html").close();

        // Two history entries are pushed and the activity is recreated; the screen must then
        // restore that history, keeping both entries and the second as current, rather than load
        // its content afresh.
        ActivityController<MivorioActivity> controller = open(intent);
        ShadowWebView before = shadowOf(webView(controller.get()));
        before.pushEntryToHistory(content);
        before.pushEntryToHistory("https://example.org/");
        controller.recreate();
        WebView after = webView(controller.get());
        assertEquals(2, after.copyBackForwardList().getSize());
        assertEquals("https://example.org/", after.getUrl());
    }

    @Test
    public void handsEachLinkToWhereItGoes() throws Exception {
        MivorioActivity activity = open(chooseOnHomeScreen()).get();
        WebView webView = webView(activity);

        // Columns: the clicked link, the expected action and the expected data. The tel: row shows
        // the space and dash being dropped, so "+1 555-0100" becomes "+15550100"; sms uses SENDTO
        // and the rest use VIEW.
        String[][] handedOn = {
                {"tel:+1 555-0100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"sms:+15550100", Intent.ACTION_SENDTO, "sms:+15550100"},
                {"mailto:someone@example.org", Intent.ACTION_VIEW, "mailto:someone@example.org"},
                {"geo:0,0?q=52.52,13.40", Intent.ACTION_VIEW, "geo:0,0?q=52.52,13.40"},
                {"market://details?id=x.y", Intent.ACTION_VIEW, "market://details?id=x.y"},
                {"vnd.youtube:VIDEO_ID", Intent.ACTION_VIEW, "vnd.youtube:VIDEO_ID"}};
        for (String[] link : handedOn) {
            assertTrue(link[0], click(webView, link[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            // Decodes first because the started intent's data may be percent-encoded.
            assertEquals(link[0], link[2], Uri.decode(started.getDataString()));
        }

        // about:blank after a handed-off link hands it on again
        assertTrue(click(webView, "about:blank"));
        // The last link handed on was the vnd.youtube row, so that is the one started again.
        assertEquals("vnd.youtube:VIDEO_ID", shadowOf(activity).getNextStartedActivity().getDataString());

        // the app's own scheme opens the named screen at the named page
        assertTrue(click(webView, "mivorio://" + otherScreen + "/page2.html"));
        Intent app = shadowOf(activity).getNextStartedActivity();
        // The target class is the package plus the host part of the link, and the path after the
        // host becomes the page extra.
        assertEquals(activity.getPackageName() + "." + otherScreen, app.getComponent().getClassName());
        assertEquals("/page2.html", app.getStringExtra(NAVIGATION_PAGE));

        // web links stay in the WebView; about:blank then reloads the last page
        assertFalse(click(webView, "https://example.org/"));
        // An asset page stays in the WebView too, and neither link starts an activity.
        assertFalse(click(webView, "file:///android_asset/" + screen + "/page2.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(click(webView, "about:blank"));
        // The last link was now a web load, so about:blank reloads it in the WebView instead of
        // starting anything.
        assertEquals("file:///android_asset/" + screen + "/page2.html", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void showsTheMatchingToastWhenNoAppTakesALink() throws Exception {
        MivorioActivity activity = open(chooseOnHomeScreen()).get();
        WebView webView = webView(activity);
        // From here, starting an intent that no activity resolves fails as on a device, so every
        // link below ends up on its toast path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // Each row pairs a link with its expected toast; sms and vnd.youtube share the generic
        // message.
        Object[][] failing = {
                {"tel:5550100", R.string.dialer_not_available},
                {"sms:5550100", R.string.no_app_found_to_open_url},
                {"mailto:someone@example.org", R.string.no_email_clients_configured},
                {"geo:0,0?q=1,2", R.string.no_app_found_to_open_map_location},
                {"market://details?id=x.y", R.string.no_app_found_to_open_market_link},
                {"vnd.youtube:VIDEO_ID", R.string.no_app_found_to_open_url}};
        for (Object[] link : failing) {
            assertTrue(click(webView, (String) link[0]));
            assertEquals((String) link[0], string((Integer) link[1]), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(click(webView, "mivorio://NoSuchScreen/a%20b.html"));
        // An unknown screen in the app scheme gives failed_to_open_url with the link decoded, so
        // "%20" appears as a space.
        assertEquals(string(R.string.failed_to_open_url, "mivorio://NoSuchScreen/a b.html"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsAndShowsProgressWhileLoading() throws Exception {
        Intent intent = chooseOnHomeScreen();
        // Unlike open(), this does not idle the main looper, so the options menu is not yet made
        // when the page start below arrives.
        MivorioActivity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(MivorioActivity.class), intent).setup().get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // a page that starts before the menu exists shows the progress once the menu is made
        client.onPageStarted(webView, "file:///android_asset/" + screen + "/index.html", null);
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // The progress shows as the refresh item's action view being expanded.
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(webView, "file:///android_asset/" + screen + "/index.html");
        assertFalse(refresh.isActionViewExpanded());

        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
        // The refresh action calls reload exactly once; the page events that follow toggle the
        // progress again.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        client.onPageStarted(webView, "file:///android_asset/" + screen + "/index.html", null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(webView, "file:///android_asset/" + screen + "/index.html");
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void backWalksHistoryThenLeaves() throws Exception {
        MivorioActivity activity = open(chooseOnHomeScreen()).get();
        WebView webView = webView(activity);
        // Two entries make the first back press a history step and leave nothing to go back to on
        // the second.
        shadowOf(webView).pushEntryToHistory("file:///android_asset/" + screen + "/index.html");
        shadowOf(webView).pushEntryToHistory("file:///android_asset/" + screen + "/page2.html");

        // Both down and up are sent, as a real key press sends them; the down event must report
        // that it was handled.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("file:///android_asset/" + screen + "/index.html", webView.getUrl());
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Still one goBack: the second press found no history and finished the activity instead.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void geolocationPromptIsDeniedWithoutKeepingTheChoice() throws Exception {
        MivorioActivity activity = open(chooseOnHomeScreen()).get();
        final List<Object> answers = new ArrayList<>();
        // The callback receives origin, allow and retain; the expected list shows the prompt
        // answered at once with allow false and retain false.
        shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.org",
                (origin, allow, retain) -> answers.addAll(Arrays.asList(origin, allow, retain)));
        assertEquals(Arrays.asList("https://example.org", false, false), answers);

        // a result with no pending prompt answers nothing (it goes to the superclass)
        activity.onRequestPermissionsResult(1,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(3, answers.size());
    }

    @Test
    public void downloadOpensAViewerOrElseTheBrowser() throws Exception {
        MivorioActivity activity = open(chooseOnHomeScreen()).get();
        String url = "file:///android_asset/" + screen + "/tone.wav";
        // The first download must open a VIEW intent carrying both the URL and the "audio/wav"
        // type.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "", "", "audio/wav", 1644);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse(url), viewer.getData());
        assertEquals("audio/wav", viewer.getType());

        // no viewer for the type: a browser, which takes links but no typed content, gets the link
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "", "", "audio/wav", 1644);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Uri.parse(url), opened.getData());
        // The fallback intent has no type and carries BROWSABLE, which is what lets the browser's
        // filter match it.
        assertNull(opened.getType());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
