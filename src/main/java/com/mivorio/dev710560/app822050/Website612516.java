/*
 * Hosts a single in-app web page in a WebView and decides, for each navigation, whether the page
 * loads there or is handed to another app. WebClient routes every URL through handleUrlOverride,
 * which dispatches by scheme to dialer, mail, map, store, video and SMS intents, or to an external
 * browser when external handling is on, and records the result in lastUrl. ChromeClient answers
 * page geolocation prompts, parking the WebView callback in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult resolves it. Page start and finish callbacks
 * toggle the loading flag and the refresh menu item's action view, which onCreateOptionsMenu
 * re-applies if the menu appears mid-load.
 */
package com.mivorio.dev710560.app822050;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website612516 extends MivorioActivity {

    WebView webView;
    MenuItem refreshItem;
    /**
     * Sentinel -1 means no theme resolved yet; onCreate fills it from ThemeHelper only while it
     * still holds -1.
     */
    int themeId = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and the key string as they
        // stand.
        return reachabilityChecker.isReachable(Website612516.this, "material");
    }

    @Override
    protected void setContentView(){
        setContentView(R.layout.webview_main);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView; a null webView
     * does nothing, and a missing method, access failure or exception thrown inside the call is
     * swallowed. onResume and onPause use it for the WebView's own pause and resume.
     */
    private void invokeWebViewMethod(String methodName)
    {
        try
        {
            if (webView != null)
                WebView.class.getMethod(methodName).invoke(webView);
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // method unavailable or failed, ignore
        }
    }

    private int navigationState = -1;
    /**
     * When false, sms and smsto links open an app directly; when true, every non-web URL not
     * caught by an earlier scheme check is converted and sent to an external browser.
     */
    private boolean externalHandlingEnabled = false;
    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so a
     * menu built during a load still shows the indicator.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and whether ChromeClient ever grants
     * a prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Both permissions are always requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();
    
    /**
     * Holds the WebView's geolocation callback, with pendingGeoOrigin, while a permission request
     * or rationale dialog is outstanding.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Does nothing until onCreateOptionsMenu has stored refreshItem, which is why that method
     * calls this again when a load is already running.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private final class ChromeClient extends WebChromeClient{
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater){
            // Grants twice the estimated size, so a database estimated at 5 MB gets a 10 MB quota
            // and has headroom before the next quota request.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback)
        {
            // With geolocation off the origin is refused at once, and the third argument false
            // keeps the refusal from being remembered.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            
            // Both location permissions must already be granted to allow the origin; the grant is
            // also not retained, so later prompts go through this check again.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Website612516.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(Website612516.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                callback.invoke(origin, true, false);
            } else {
                // Request permission
                pendingGeoCallback = callback;
                // The callback and origin are kept so the asynchronous permission result can
                // answer the page later.
                pendingGeoOrigin = origin;
                // A rationale dialog is shown if the system says either permission warrants one;
                // otherwise the permission request goes out directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website612516.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Website612516.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                {
                    // Show confirm dialog
                    String message = getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        // OK starts the real permission request, whose answer reaches
                        // onRequestPermissionsResult; Cancel refuses the origin immediately.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Positive button clicked
                                ActivityCompat.requestPermissions(Website612516.this, locationPermissions, 1);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Negative button clicked
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                            }
                        }
                    };

                    // Dismissing the dialog without a button still answers the pending prompt with
                    // a refusal.
                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    
                    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website612516.this);
                    dialogBuilder.setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(onCancelListener)
                            .create().show();
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(Website612516.this, locationPermissions, 1);
                }
            }
        }
    }

    private final class WebClient extends WebViewClient {

        /**
         * Last URL this client handled or let load; the about:blank branch uses it to repeat an
         * app hand-off or reload the page.
         */
        String lastUrl = "";

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // API 24 and later arrive here; both overloads funnel into handleUrlOverride so
            // routing stays in one place.
            return handleUrlOverride(view, uri);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed (true) so the WebView loads nothing, and lastUrl
            // takes that value.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrlOverride(view, uri);
        }
        
        private boolean startIntentWithFallback(String actionIntent, Uri intentUri, int failedMessageResId)
        {
            // lastUrl is recorded before the attempt, so it points at this URI whether or not an
            // app is found.
            lastUrl = intentUri.toString();
            try {
                Intent intent = new Intent(actionIntent, intentUri);
                startActivity(intent);
                return true;
            }
            catch (Exception ex){
                // Any exception from building or starting the intent is caught; a zero resource id
                // suppresses the toast. Callers ignore the boolean and report the URL as handled.
                if (failedMessageResId != 0)
                    Toast.makeText(getApplicationContext(), failedMessageResId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        
        private boolean openExternalIntent(Uri uri, String scheme)
        {
            lastUrl = uri.toString();
            try {
                // Unlike startIntentWithFallback, the intent is built by IntentHelper from the URI
                // and its scheme, and failure always shows the no-app toast.
                Intent intent = IntentHelper.buildIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex){
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        
        /**
         * Returning true means the URL was handled here and the WebView must not load it; false
         * lets the WebView load it. The checks run in order, so an app URI or tel link is taken
         * before the external-handling branch can see it.
         */
        private boolean handleUrlOverride(WebView view, Uri uri)
        {
            String uriScheme = uri.getScheme();
            String uriString = uri.toString();

            // App URIs always count as handled, even when launching fails and a toast shows the
            // display form of the URL.
            if (UriInspector.isAppUri(uri)) {
                if (!IntentHelper.launchUri(Website612516.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriInspector.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(uriScheme)) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                startIntentWithFallback(Intent.ACTION_DIAL,
                        UriBuilder.buildUri(UriInspector.getPhoneNumber(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }

            if (!externalHandlingEnabled) {
                // These schemes are handled here only while external handling is off; when it is
                // on they fall through to the external branch below.
                if ("sms".equals(uriScheme) || "smsto".equals(uriScheme)) {
                    openExternalIntent(UriBuilder.buildUri(uri, 5432), uriScheme);
                    return true;
                }
            }

            if ("mailto".equals(uriScheme)) {
                // mailto, geo, market and vnd.youtube each open through ACTION_VIEW with a
                // scheme-specific failure message, and each returns true so the WebView never
                // tries to load them.
                startIntentWithFallback(Intent.ACTION_VIEW,
                        UriBuilder.buildUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(uriScheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW,
                        UriBuilder.buildUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(uriScheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW,
                        UriBuilder.buildUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(uriScheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW,
                        UriBuilder.buildUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            if (externalHandlingEnabled)
            {
                String httpUrl = null;
                Uri httpUri = null;
                try
                {
                    // Web addresses stay in the WebView even in external mode.
                    if (UriInspector.isWebAddress(uri)) {
                        lastUrl = uriString;
                        return false;
                    }

                    // Any other URI is converted to an http form and opened in the default
                    // browser.
                    httpUri = UriBuilder.toHttpUri(uri);
                    httpUrl = httpUri.toString();

                    try {
                        IntentHelper.openUrlInBrowser(view.getContext(), httpUrl);
                    }catch(ActivityNotFoundException e){
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = httpUrl;
                    return true;
                }
                catch (Exception ex)
                {
                    // The toast text depends on how far handling got: a web address uses the
                    // formatted display URL, and a converted http URI is reported and kept in
                    // lastUrl.
                    if (UriInspector.isWebAddress(uri))
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.formatDisplayUrl(UriInspector.getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT).show();
                    else if (httpUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.getDisplayUrl(httpUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = httpUrl;
                        return true;
                    }
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.getDisplayUrl(uri)),
                                Toast.LENGTH_SHORT).show();

                    lastUrl = uriString;
                    return true;
                }
            }

            // This asset URL loads without touching lastUrl, so a later about:blank still refers
            // to the page before it.
            if ("file:///android_asset/webkit/".equals(uriString))
                return false;

            // about:blank is never loaded. If lastUrl had one of the listed schemes, that URI is
            // routed again, so lastUrl "tel:123" reopens the dialer; any other lastUrl is reloaded
            // in the WebView.
            if ("about:blank".equalsIgnoreCase(uriString))
            {
                boolean handleOverride = false;
                Uri backUri = Uri.parse(lastUrl);
                if (backUri != null)
                {
                    String backScheme = backUri.getScheme();
                    if ("mivorio".equals(backScheme) ||
                            "tel".equals(backScheme) || "mailto".equals(backScheme) || "geo".equals(backScheme) ||
                            "market".equals(backScheme) || "vnd.youtube".equals(backScheme) ||
                            "sms".equals(backScheme) || "smsto".equals(backScheme))
                        handleOverride = true;
                }

                if (handleOverride) {
                    handleUrlOverride(view, backUri);
                    return true;
                }
                else
                {
                    // reload the last url
                    view.loadUrl(lastUrl);
                    return true;
                }
            }

            // continue handling
            lastUrl = uriString;
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            // The refresh item's expanded action view serves as the loading indicator.
            showLoadingIndicator();
        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          String url) {
            // Uses the default behaviour, so no request is intercepted.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the flag, collapses the indicator if the menu exists, and flushes cookies so
            // the finished page's cookies are persisted.
            loading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website612516_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed activity type string reported to analytics.
        return "Website";
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (themeId == -1)
            themeId = ThemeHelper.getThemeId(this);

        setToolbarTitle(R.string.Website612516_activity_title);

        // The sync manager must exist before onPageFinished, onResume and onPause call getInstance
        // on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new WebClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path resolves to /data/data/<package name>/databases/.
        String databasePath = getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath("/data/data/" + databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        // Lollipop and later default to blocking mixed content and third-party cookies, so both
        // are relaxed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        // Pinch zoom still works when zoomEnabled is true, but the on-screen zoom buttons stay
        // hidden.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloads go to an app registered for the URL and MIME type; if none exists the
                // URL opens in the browser instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch(ActivityNotFoundException e) {
                    IntentHelper.openUrlInBrowser(webView.getContext(), url);
                }
            }
        });

        // Load the webview
        boolean fileOpened = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            String url = intent.getStringExtra("com.mivorio.dev710560.app822050.NAVIGATION_PAGE");
            if (url != null && !url.equals("")) {
                webView.loadUrl("file:///android_asset/Website612516" + url);
                fileOpened = true;
            }
        }

        if (!fileOpened){
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                // create root menu
                webView.loadUrl(getString(R.string.Website612516_webview_content));
            }
        }

        // The content ad is requested once the page load has been started.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT_AD);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            // Request code 1 is the location request issued by ChromeClient.
            case 1:
                // Only a waiting geolocation prompt is answered here; without one the result goes
                // to the superclass.
                if (pendingGeoCallback != null && pendingGeoOrigin != null)
                {
                    // allowed only when every requested permission was granted
                    boolean allowed = false;
                    // An empty result array, as when the request is interrupted, leaves allowed
                    // false.
                    if (grantResults.length > 0)
                    {
                        allowed = true;
                        for (int result : grantResults){
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                allowed = false;
                                break;
                            }
                        }
                    }

                    // The stored prompt is answered once and then cleared, so a later result
                    // cannot answer it again.
                    pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                }
                else
                {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView and restarts cookie syncing; onPause reverses both in the same
        // order.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's history; only when no history is left does the
        // activity handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // WebView history is saved into the bundle that onCreate restores when no navigation extra
        // is present.
        webView.saveState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        // Parent class names come from a string-array resource, not from code.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can expand and collapse it as the loading indicator.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading)
            showLoadingIndicator();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Refresh reloads the current page and always reports the item as handled.
        if (id == R.id.refresh) {
            if (webView != null)
                webView.reload();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Repeats the same content ad request that onCreate makes, after the superclass's
        // delayed-load step.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT_AD);
    }
}
