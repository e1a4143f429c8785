/*
 * Shows one web page inside a WebView and sends links that need another app (dialer, SMS, mail,
 * maps, store, video or app-specific schemes) out through intents. onCreate picks the page to load
 * in this order: a bundled asset named by an intent extra, then saved state, then a default URL
 * from resources. UrlWebViewClient checks each navigation by scheme and keeps lastUrl so that a
 * later about:blank can replay it. Page start and finish set pageLoading and expand or collapse
 * the refresh item. ChromeWebClient answers geolocation prompts and keeps a pending callback and
 * origin in fields until onRequestPermissionsResult handles request code 1.
 */
package com.mivorio.dev710560.app822050;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import java.lang.reflect.Method;

public class Website612518 extends MivorioActivity {
	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
	 * depend on onCreate having run first.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so every caller that touches it checks for null
	 * first.
	 */
	MenuItem refreshMenuItem;

	/**
	 * -1 means not resolved yet; onCreate fills it in only while it still holds -1.
	 */
	int configId = -1;
	private int unusedIndex = -1;
	/**
	 * When true, sms/smsto links skip their own branch and reach the external-browser branch in
	 * handleUrl.
	 */
	private boolean useExternalHandler = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
	 * can still show the loading state.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Hold a geolocation request while runtime permission is being asked; both are cleared after
	 * onRequestPermissionsResult answers.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	private static MivorioActivity.ParentActivityChecker helper = new MivorioActivity.ParentActivityChecker();

	// Calls a no-argument WebView method by name, if this platform version has it
	private void invokeWebViewMethod(final String methodName) {
		if (webView != null) {
			try {
				// getMethod finds only public methods, inherited ones included; any lookup or call
				// exception is swallowed, so the lifecycle method continues either way.
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// Ignore
			}
		}
	}

	protected final void showLoadingIndicator() {
		if (refreshMenuItem != null) {
			// Expanding the action view is how the refresh item shows that a page is loading;
			// collapsing it in onPageFinished ends that state.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website612518_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (configId == -1) {
			configId = AppNames.resolveConfigId(this);		
		}

		setToolbarTitle(R.string.Website612518_activity_title);
		
		// CookieSyncManager.getInstance throws IllegalStateException if createInstance was never
		// called, so this has to run before onPause, onResume or onPageFinished use it.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeWebClient());
		// ChromeWebClient checks the same flag again, so a page is refused location whenever it is
		// false.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookies are set only on API 21 or higher, where these
		// calls exist.
		if (Build.VERSION.SDK_INT >= 21) {
		    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);    	
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Hides the on-screen zoom buttons while pinch zoom stays governed by zoomEnabled.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Gives a download to any app that can view its URL and MIME type, and opens it in a
		// browser if no app matches.
		webView.setDownloadListener(new DownloadListener() {
		    @Override
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setDataAndType(Uri.parse(url), mimetype);
		        try {
		            startActivity(intent);
		        } catch (ActivityNotFoundException e) {
		        	IntentHelper.openInBrowser(webView.getContext(), url);
		        }
		    }
		});

		String url = "";
		Intent intent = this.getIntent();
		if (intent != null) {
			url = intent.getStringExtra("com.mivorio.dev710560.app822050.NAVIGATION_PAGE");
		}

		if (url != null && !url.equals("")) {
			url = "file:///android_asset/Website612518" + url;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			// Restored state is used only when no asset extra was given, so an explicit page
			// always wins over the restored history.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website612518_webview_content));
		}
				
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.AdPlacement.CONTENT);	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		
		// A load may have started before the menu existed; this shows the indicator it missed.
		if (pageLoading) {
			showLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}
		
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();		
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.AdPlacement.CONTENT);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back moves through the WebView history first and leaves the activity only when there is
	    // no page to go back to.
	    if (keyCode == KeyEvent.KEYCODE_BACK ) {
	        if (webView.canGoBack() == true) {
	            webView.goBack();
	            return true;
	        }
	    }

	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Reloading fires onPageStarted again, which shows the loading indicator.
				webView.reload();
			}
		    return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	    invokeWebViewMethod("onPause");
	    // Stops cookie syncing while paused; onResume starts it again in the same order as the
	    // WebView call.
	    CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a code-1 result with a pending callback is handled here; every other result goes to
		// the superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean allowed = true;

	        // An empty result array, as when the request is interrupted, counts as denied, and one
	        // denied permission is enough to deny.
	        if (grantResults.length > 0) {
	    	    for (int result : grantResults) {
	    	    	if (result != PackageManager.PERMISSION_GRANTED) {
	    				allowed = false;
	    				break;
	    	    	}
	    	    }
	        } else {
	        	allowed = false;
	        }
	        
	        // The final false tells the WebView not to remember this decision, so the next prompt
	        // asks again.
	        geoCallback.invoke(geoOrigin, allowed, false);
	        
	        geoCallback = null;
	        geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	    invokeWebViewMethod("onResume");
	    CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Pairs with restoreState in onCreate, which uses this bundle only when no asset extra is
		// present.
		webView.saveState(bundle);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	private final class UrlWebViewClient extends WebViewClient {
		/**
		 * Holds the last URL loaded or handed to another app; handleUrl uses it to replay a
		 * navigation when about:blank appears.
		 */
		String lastUrl = "";
						
		/**
		 * Used by older platforms; a null or empty URL is consumed (true) and not loaded.
		 */
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null && !url.equals("")) {
				Uri u = Uri.parse(url);
				return handleUrl(view, u);
			} else {
				lastUrl = url;
				return true;
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri u = request.getUrl();
			return handleUrl(view, u);
		}

		/**
		 * The checks run in order and the first match wins; true means the WebView must not load
		 * the URI itself, false lets it load.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			if (UriInspector.isAppScheme(uri)) {
				if (!IntentHelper.tryOpenUri(Website612518.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The number is rebuilt into a dial URI, and ACTION_DIAL opens the dialer without
				// placing the call.
				String phoneNumber = UriInspector.getPhoneNumber(uri);
				
				startActionForUri(Intent.ACTION_DIAL, 
							UriBuilder.buildUriFromString(phoneNumber, 5432), 
							R.string.dialer_not_available);
				return true;
			} else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = UriBuilder.buildUri(uri, 5432);
				startIntentForUri(smsUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startActionForUri(Intent.ACTION_VIEW, 
						UriBuilder.buildUri(uri, 5418), 
						R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startActionForUri(Intent.ACTION_VIEW, 
						UriBuilder.buildUri(uri, 5418), 
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startActionForUri(Intent.ACTION_VIEW, 
						UriBuilder.buildUri(uri, 5432), 
						R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startActionForUri(Intent.ACTION_VIEW, 
						UriBuilder.buildUri(uri, 5383), 
						R.string.no_app_found_to_open_url);
				return true;
			} else if (useExternalHandler) {
				String webUrl = null;
				Uri webUri = null;
				try {
					if (UriInspector.isLocalUri(uri)) {
						lastUrl = url;
						return false;
					}
					webUri = UriBuilder.toWebUri(uri);
					webUrl = webUri.toString();

					try {
						// A missing browser only shows a toast, and the link is still counted as
						// handled.
						IntentHelper.openInBrowser(view.getContext(), webUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();						
					}
					lastUrl = webUrl;
					return true;						
				} catch (Exception e) {
					// Ignore
				}
				
				// Any exception above ends up here; a non-null webUri means conversion worked and
				// the failure came afterwards, so its name goes in the message.
				if (UriInspector.isLocalUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.sanitize(UriInspector.getDisplayName(uri))), Toast.LENGTH_SHORT).show();			
					lastUrl = url;
					return true;
				} else if (webUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.getDisplayName(webUri)), Toast.LENGTH_SHORT).show();			
					lastUrl = webUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
				
				if (lastUri != null) {
					boolean appSchemeUrl = false;
					String lastScheme = lastUri.getScheme();

					if ("mivorio".equals(lastScheme) 
							|| "tel".equals(lastScheme) 
							|| "mailto".equals(lastScheme) 
							|| "geo".equals(lastScheme) 
							|| "market".equals(lastScheme) 
							|| "vnd.youtube".equals(lastScheme) 
							|| "sms".equals(lastScheme) 
							|| "smsto".equals(lastScheme)) {
						
						appSchemeUrl = true;
					}
					
					if (appSchemeUrl) {
						handleUrl(view, lastUri);
						return true;				
					} else {
						view.loadUrl(lastUrl);
						return true;				
					}
				} else {
					view.loadUrl(lastUrl);
					return true;				
				}
			} else {
				// Anything else is recorded and loaded by the WebView.
				lastUrl = url;
				return false;
			}
		}

		private boolean startActionForUri(final String action, final Uri uri, final int errorMessageId) {
			// Recorded before launching so an about:blank replay can find the link; an
			// errorMessageId of 0 suppresses the toast, and callers ignore the return value.
			lastUrl = uri.toString();
			try {			
				Intent callIntent = new Intent(action, uri);
				startActivity(callIntent);
				return true;
			} catch (Exception e) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		private boolean startIntentForUri(final Uri uri, final String originalScheme) {
			// IntentHelper builds the intent from the rebuilt URI and the original sms or smsto
			// scheme; any failure shows a toast.
			lastUrl = uri.toString();
			try {			
				Intent intent = IntentHelper.buildIntent(uri, originalScheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		public final void onLoadResource(WebView view, String url) {}

		public final void onPageFinished(WebView v, String url) {
			// Clears the flag before collapsing the item so a menu created later does not show a
			// stale loading state.
			pageLoading = false;
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			
			// Pushes the page's cookies to storage now instead of waiting for the periodic sync.
			CookieSyncManager.getInstance().sync();
		}
	
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			showLoadingIndicator();
		}
	}

	private final class ChromeWebClient extends WebChromeClient {
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Allows twice the requested size; an estimate of 5 MB grants a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both permissions already granted means the origin is allowed at once, without
				// asking.
				if (ContextCompat.checkSelfPermission(Website612518.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Website612518.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					
					callback.invoke(origin, true, false);					
				} else {
					// Kept so onRequestPermissionsResult or the dialog listeners can answer the
					// prompt later.
					geoCallback = callback;
					geoOrigin = origin;
					
					// A rationale dialog comes first when the system says the user should get one
					// for either permission.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website612518.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Website612518.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);

				        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
								switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
							        // OK starts the permission request, and
							        // onRequestPermissionsResult answers it.
							        ActivityCompat.requestPermissions(Website612518.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Cancel refuses the origin right away without asking the
									// system.
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}			                    
				        };

				        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog any other way also refuses location.
								geoCallback.invoke(geoOrigin, false, false);
							}
				        };

						new android.support.v7.app.AlertDialog.Builder(Website612518.this)
		                    .setMessage(message)
		                    .setPositiveButton(android.R.string.ok, clickListener)
		                    .setNegativeButton(android.R.string.cancel, clickListener)
		                    .setOnCancelListener(cancelListener)
		                    .create()
		                    .show();
				    } else {					
						// No rationale needed, so the request goes straight to the system.
						ActivityCompat.requestPermissions(Website612518.this, locationPermissions, 1);
				    }
				}
			} else {
				// With the flag off, each origin is refused and nothing is remembered.
				callback.invoke(origin, false, false);
			}
        }		
	}
}
