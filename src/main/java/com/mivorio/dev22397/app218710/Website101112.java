package com.mivorio.dev22397.app218710;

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
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website101112  extends MivorioActivity {

	// Permission Handling

	private static String[] LOCATION_PERMISSIONS = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	// Utilities

	/**
	 * Helper to invoke no-args WebView methods
	 * @param methodName - name of the method to call
	 */
	private void invokeWebViewMethod(final String methodName) {
		// Methods are looked up by name; a missing method or one that throws is silently skipped.
		if(webView != null) {
			try {
				final Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
			}
		}
	}

	/**
	 * Update the refresh icon (if present)
	 */
	protected final void updateRefreshIcon() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	// Abstracts

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website101112_activity_title);
	}

	MenuItem refreshItem;
	int themeResId = -1;
	private int pendingRequestCode = -1;
	private boolean externalHandlingEnabled = false;
	private boolean loading = false;
	private boolean resumed;
	private boolean geolocationEnabled = true;
	private boolean zoomEnabled = true;
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 means no theme resolved yet.
		if(themeResId == -1) {
			themeResId = ThemeResolver.resolve(this);
		}

        setToolbarTitle(R.string.Website101112_activity_title);

		// Setup cookie manager
		CookieSyncManager.createInstance(this);

		// Get web view
		webView = (WebView)findViewById(R.id.webView1);

		// Setup chrome client for geolocation and storage quota handling
		webView.setWebChromeClient(new AppChromeClient());

		// setup geolocation
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		// Setup listener for link handling
		webView.setWebViewClient(new AppWebViewClient());

		// Setup java script
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
			
		// Enable persistent storage
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Allow mixed
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			// Mixed content mode and third-party cookies need API 21 or later.
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
			
		// Setup plugins (SDK 8+)
		if(Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
			
		// Enable zoom controls
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Zoom gestures stay available while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Handle download link
		webView.setDownloadListener(new DownloadListener() {
			// The download is offered to an app matching its MIME type. If none exists, the URL is
			// opened through IntentHelper instead.
			public void onDownloadStart(final String url, final String userAgent, 
					final String contentDisposition, final String mimetype,
					final long contentLength) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (final ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException noBrowser) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Starts as an empty string so a missing intent is treated the same as a missing extra.
		String navigationPage = "";

		// Get navigation parameter
		final Intent intent = getIntent();

		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
		}
		
		// Load web content
		if(navigationPage != null && !navigationPage.equals("")) {
			final String navUrl = "file:///android_asset/Website101112" + navigationPage;
			webView.loadUrl(navUrl);
		} else if(savedInstanceState != null) {
			// Restore state
			webView.restoreState(savedInstanceState);
		} else {
			// Load URL (or local file)
			webView.loadUrl(getString(R.string.Website101112_webview_content));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		

		// The menu may be created after a page has started loading, so the loading flag is applied
		// here as well.
		refreshItem = menu.findItem(R.id.refresh);

		// Update refresh icon if loading
		if(loading) {
			updateRefreshIcon();
		}
			
		return super.onCreateOptionsMenu(menu);
	}

	// Activity lifecycle
	public void onStart() {
		super.onStart();
	}

	public void onResume() {
		super.onResume();
			
		// Notify the web view it's been enabled
		invokeWebViewMethod("onResume");

		// Start tracking cookie changes
		CookieSyncManager.getInstance().startSync();
		
		// Set flag
		resumed = true;
	}

	public void onPause() {
		super.onPause();
			
		// Notify the web view it's been backgrounded
		invokeWebViewMethod("onPause");

		// Stop tracking cookie changes
		CookieSyncManager.getInstance().stopSync();
		
		// Unset flag
		resumed = false;
	}

	public void onStop() {
		super.onStop();
	}
	
	public void onDestroy() {
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
	
	public void onDelayedAdLoad() {
		// Call parent
		super.onDelayedAdLoad();
	}
	
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch(item.getItemId()) {
		
			// Refresh web view content.  If there's a current URL we'll load that.  If none, we'll reload.
			case R.id.refresh:
				if(webView != null) {
					// Loading currentUrl instead of reloading matters after an error: the WebView
					// then shows about:blank, and a plain reload would only reload the blank page.
					if(currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				return true;
			
			// Pass to default handling
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	// Back key capture
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back first moves through the WebView's history. The activity handles the key only when
		// there is no page to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Custom chrome client 
	 */
	final class AppChromeClient extends WebChromeClient {
					
		public void onExceededDatabaseQuota(final String url, final String databaseIdentifier,
				final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
			// The quota is set to twice the estimate, e.g. an estimate of 5 MB grants 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

			// The third argument false means the decision is not retained, so the page is asked
			// again on its next request.
			if (geolocationEnabled) {
				// Request permissions if they are not granted yet
				if (!(ContextCompat.checkSelfPermission(Website101112.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website101112.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					// Save current callback and origin
					geoCallback = callback;
					// Kept so the dialog buttons and onRequestPermissionsResult can answer the
					// WebView after the asynchronous request.
					geoOrigin = origin;

					// The explanation dialog is shown only when the system asks for a rationale
					// for either permission. Otherwise permission is requested directly.
					// Cancelling the dialog counts as denial.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website101112.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website101112.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website101112.this);
						final String locationPermissionRequest = getString(R.string.location_permission_request);
						builder.setMessage(locationPermissionRequest).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request permissions
										ActivityCompat.requestPermissions(Website101112.this, LOCATION_PERMISSIONS, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Notify permissions denied
										geoCallback.invoke(geoOrigin, false, false);
										break;

									default:
										break;
								}
							}

						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request permissions
										ActivityCompat.requestPermissions(Website101112.this, LOCATION_PERMISSIONS, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Notify permissions denied
										geoCallback.invoke(geoOrigin, false, false);
										break;

									default:
										break;
								}
							}

						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							public void onCancel(final DialogInterface dialog) {
								// Notify permissions denied
								geoCallback.invoke(geoOrigin, false, false);
							}

						}).create().show();
					} else {
						// Request permissions
						ActivityCompat.requestPermissions(Website101112.this, LOCATION_PERMISSIONS, 1);
					}
				} else {
					// Notify permissions granted
					callback.invoke(origin, true, false);
				}
			} else {
				// Notify permissions denied (always)
				callback.invoke(origin, false, false);
			}
		}
	}
					
	/**
	 * Custom view client
	 *
	 * Handles URLs from the WebView.  Schemes such as market:, mailto:, tel: and app-specific ones
	 * are handed to external apps here.
	 */
	final class AppWebViewClient extends WebViewClient {

		String lastUrl = "";

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {

			// Error code is read but not used
			error.getErrorCode();

			// Display dialog for the failing URL
			showNoConnectionDialog(view, request.getUrl().toString());
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {

			// Display dialog for all errors
			showNoConnectionDialog(view, failingUrl);
		}

		private void showNoConnectionDialog(final WebView view, final String url) {

			// Check for match
			boolean handle = false;

			// Only a failure of the main page (the URL held in currentUrl) opens the dialog.
			// Errors for images, scripts and other sub-resources have a different URL and are
			// ignored.
			if (currentUrl != null) {
				handle = currentUrl.equals(url);
			}

			// Display dialog
			if (handle) {

				// Blank out page
				view.loadUrl("about:blank");

				// Display dialog and retry option if we're resumed
				if (resumed && !isFinishing()) {
					final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website101112.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog, final int which) {
							// If there's a current URL, reload it
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		@Override
		public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {

			// Handle renderer process gone
			if (webView != null) {

				// Destroy web view
				webView.destroy();
				// After destroy the field is nulled, so the null-checked paths
				// (invokeWebViewMethod, refresh, onSaveInstanceState) skip it. Returning true
				// tells the system the renderer loss was handled, so the app process is not
				// killed.
				webView = null;
			}

			return true;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {

			// Delegate
			return handleUrl(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// A null or empty URL is consumed without loading anything.
			if (url != null && !url.equals("")) {
				// Delegate
				return handleUrl(view, Uri.parse(url));
			} else {
				lastUrl = url;
				return true;
			}
		}

		/**
		 * Returns true when the WebView must not load the URI itself, and false to let it load.
		 * Mivorio URIs are checked first, then tel, sms/smsto, mailto, geo, market and
		 * vnd.youtube. When external handling is enabled, sms and smsto skip their own branch and
		 * go through the generic one.
		 */
		private boolean handleUrl(final WebView view, final Uri uri) {

			// Extract scheme
			final String scheme = uri.getScheme();

			// Extract URL
			final String url = uri.toString();

			// Handle Mivorio specially
			if (UriUtils.isAppUri(uri)) {

				// Let Mivorio app handle
				if (!IntentHelper.openUri(Website101112.this, uri)) {

					// Failed to launch specified URL
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				// Return true, saving current unmodified URL to lastUrl
				lastUrl = uri.toString();
				return true;
			}
			// Handle other schemes
			else if ("tel".equals(scheme)) {

				// Start intent to open dialer
				startIntentForUri(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalHandlingEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {

				// Start intent to open messaging app
				startExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {

				// Start intent to open email app
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {

				// Start intent to open map app
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {

				// Start intent to open store
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {

				// Start intent to open youtube app
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalHandlingEnabled) {

				// Initialize
				String newUrl = null;
				Uri newUri = null;

				// If rewriting or launching throws, the catch shows a toast. It uses the rewritten
				// URI if rewriting succeeded, otherwise the original, and the URL is still
				// consumed.
				try {

					// Let the WebView load internal URIs itself, hand any other URI to another app
					if (UriUtils.isWebUri(uri)) {

						// Store current unmodified URL
						lastUrl = url;

						// Return false to allow default system behavior
						return false;
					} else {

						// Modify URI
						newUri = IntentFactory.toExternalUri(uri);
						newUrl = newUri.toString();

						try {

							// Start intent to open the browser or similar app
							IntentHelper.openUrl(view.getContext(), newUrl);
						} catch (final ActivityNotFoundException e) {

							// Failed to find handler for URI
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						// Store modified URL
						lastUrl = newUrl;

						// Return true
						return true;
					}
				} catch (final Exception e) {

					// Check for internal URI
					if (UriUtils.isWebUri(uri)) {

						// Display toast with message
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();

						// Store unmodified URL
						lastUrl = url;
					}

					// For other URIs
					else {

						// Check for modified URI
						if (newUri != null) {

							// Display toast with message
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();

							// Store modified URL
							lastUrl = newUrl;
						} else {

							// Display toast with message
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

							// Store unmodified URL
							lastUrl = url;
						}
					}

					// Return true
					return true;
				}
			}
			// If we catch about:blank, return to last good URL
			else if ("about:blank".equalsIgnoreCase(url)) {

				// Calculate if the last URL was an URI to be handled
				boolean handleUri = false;
				final Uri lastUri = Uri.parse(lastUrl);

				if (lastUri != null) {

					// Get last URI scheme
					final String lastScheme = lastUri.getScheme();

					// Check for special scheme
					handleUri = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}

				// If there's an URI, handle it
				if (handleUri) {

					// Try to find handler for URI
					handleUrl(view, lastUri);
				} else {

					// Reload current URL
					view.loadUrl(lastUrl);
				}

				// Return true and do nothing
				return true;
			}
			// Don't handle anything else
			else {

				// Internal WebView asset URL
				if ("file:///android_asset/webkit/".equals(url)) {

					// Pass to default handling, but keep last valid URL
					return false;
				} else {

					// Every other URL loads in the WebView and becomes the URL that about:blank
					// recovery returns to.
					lastUrl = url;

					// Return false to allow standard processing
					return false;
				}
			}
		}

		/**
		 * lastUrl is updated before the launch, so it changes even when no app handles the intent.
		 * An errorStringId of 0 suppresses the toast.
		 */
		private boolean startIntentForUri(final String action, final Uri uri, final int errorStringId) {

			// Update URL
			lastUrl = uri.toString();

			try {

				// Launch
				final Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {

				// Show toast
				if (errorStringId != 0) {
					Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
				}

				// Return false
				return false;
			}
		}

		private boolean startExternalIntent(final Uri uri, final String scheme) {

			// Update URL
			lastUrl = uri.toString();

			try {

				// Launch
				final Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (final Exception e) {

				// Show toast
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

				// Return false
				return false;
			}
		}

		public void onLoadResource(final WebView view, final String url) {

		}
		
		public void onPageStarted(final WebView view, final String url, final Bitmap favIcon) {
			// Check for about blank
			if (!url.equals("about:blank")) {

				// Store new current URL
				currentUrl = url;
			}

			// Set flag and adjust refresh icon if we have one
			loading = true;
			// The loading flag also lets onCreateOptionsMenu restore this state if the menu does
			// not exist yet.
			updateRefreshIcon();
		}
		
		public void onPageFinished(final WebView view, final String url) {
			// Clear loading flag
			loading = false;

			// Reset the refresh icon
			if(refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
				
			// Sync cookies
			CookieSyncManager.getInstance().sync();

			// Clear history if we've reached about:blank
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@SuppressWarnings("deprecation")
		public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}

	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Check for the web view
		if(webView != null) {
			// Save the state of the instance
			webView.saveState(outState);
		}
	}
		
	// Currently active URL.  This is updated whenever a page other than about:blank starts loading.
	private String currentUrl;
	// The web view showing the content.
	WebView webView;


	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

		// Check for geolocation request
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {

			// Check results
			boolean allGranted = false;

			// An empty result array, as for an interrupted request, counts as denied. Otherwise
			// all entries must be granted.
			if (grantResults.length > 0) {
				allGranted = true;
				for (final int grant : grantResults) {
					if (grant != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			}

			// Notify WebView
			geoCallback.invoke(geoOrigin, allGranted, false);

			// Cleared so a later result cannot answer an origin twice.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
