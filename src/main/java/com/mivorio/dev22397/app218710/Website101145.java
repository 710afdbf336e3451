/*
 * Hosts a single WebView that opens either an asset page named by an intent extra, a restored
 * session, or a default page from a string resource. PageClient routes each navigation: dial,
 * mail, map, market, YouTube, app and (unless useCustomLinkHandler is set) SMS links go to other
 * apps, while web links load in place. Connection errors replace the page with about:blank and
 * offer Retry. ChromeClient answers geolocation prompts and parks the callback in
 * geoCallback/geoOrigin until the dialog or onRequestPermissionsResult answers it. currentUrl,
 * lastUrl, pageLoading, refreshItem and resumed are shared between the clients, the options menu
 * and the lifecycle methods.
 */
package com.mivorio.dev22397.app218710;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Website101145 extends MivorioActivity {
	/**
	 * -1 means unset; onCreate looks up a theme only while it still holds -1.
	 */
	int themeId = -1;
	private int savedIndex = -1;
	WebView webView;
	MenuItem refreshItem;
	/**
	 * True between onResume and onPause; showConnectionError shows its dialog only while this is
	 * true.
	 */
	private boolean resumed;
	/**
	 * When true, SMS links skip the external-app path, and every URI not matched earlier goes
	 * through the custom branch of handleUrl instead of the asset and about:blank checks.
	 */
	private boolean useCustomLinkHandler = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it to show the
	 * spinner when the menu is built during a load.
	 */
	private boolean pageLoading = false;

	final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each time the database quota is exceeded, the new quota is twice the estimated size.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation off, the origin is denied at once and nothing is stored.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			if ((ContextCompat.checkSelfPermission(Website101145.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
					PackageManager.PERMISSION_GRANTED) &&
					(ContextCompat.checkSelfPermission(Website101145.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
							PackageManager.PERMISSION_GRANTED)) {
				// Both location permissions are already granted, so access is allowed; the final
				// false keeps the WebView from remembering the decision.
				callback.invoke(origin, true, false);
				return;
			}

			// Kept so the dialog buttons or onRequestPermissionsResult can answer later; a newer
			// prompt overwrites an earlier pending one.
			geoCallback = callback;
			geoOrigin = origin;

			// When a rationale is due, a dialog explains first: OK requests the permissions with
			// code 1, and Cancel denies the origin.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Website101145.this,
					Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Website101145.this,
							Manifest.permission.ACCESS_COARSE_LOCATION)) {
				String prompt = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Website101145.this,
										locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								geoCallback.invoke(geoOrigin, false, false);
								break;
						}
					}
				};
				AlertDialog.Builder builder= new AlertDialog.Builder(Website101145.this);
				builder.setMessage(prompt)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog also counts as a denial, so the pending
								// callback is still answered.
								geoCallback.invoke(geoOrigin, false, false);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// No rationale is needed, so permissions are requested directly; the answer
				// arrives in onRequestPermissionsResult with request code 1.
				ActivityCompat.requestPermissions(Website101145.this,
						locationPermissions, 1);
			}
		}
	}

	private String currentUrl;

	final class PageClient extends WebViewClient {

		/**
		 * The last link handleUrl dealt with; it is replayed when navigation lands on about:blank.
		 */
		String lastUrl = "";

		private void showConnectionError(final WebView view, String requestedUrl) {
			// Only a failure of the page held in currentUrl triggers the error page. For example,
			// a failed image on the current page has a different URL and is ignored.
			if ((currentUrl == null) || !currentUrl.equals(requestedUrl)) {
				return;
			}

			// Replaces the broken page. onPageStarted skips about:blank, so currentUrl still holds
			// the URL for Retry and Refresh.
			view.loadUrl("about:blank");

			// The dialog appears only while the activity is in the foreground and not closing;
			// otherwise the page is just blanked.
			if (resumed && !isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Website101145.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Retry reads currentUrl at click time, so it reloads whatever real page
						// was last started.
						if (currentUrl != null) {
							view.loadUrl(currentUrl);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}

		/**
		 * Records the URI as lastUrl before trying, so an about:blank replay can route it again.
		 * Any exception from startActivity returns false, with a toast only when fallbackStringId
		 * is non-zero.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int fallbackStringId) {
			lastUrl = uri.toString();
			try {
				Intent openIntent = new Intent(action, uri);
				startActivity(openIntent);
				return true;
			}
			catch (Exception e) {
				if (fallbackStringId != 0) {
					Toast.makeText(getApplicationContext(), fallbackStringId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Same pattern as startIntentWithFallback, but the intent comes from
		 * IntentHelper.createIntent with the scheme. Every failure shows the generic no-app toast.
		 */
		private boolean startExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
			}
			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			return false;
		}

		/**
		 * Returns true when the WebView must not load the URI itself because it was sent elsewhere
		 * or replayed, and false to let the WebView load it. The checks run in order, and the
		 * first match wins.
		 */
		private boolean handleUrl(final WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String urlString = uri.toString();

			// App URIs go to IntentHelper; lastUrl is updated even when opening fails and only a
			// toast is shown.
			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openUri(Website101145.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// if this is an internal os manager url then do your work
			if ("tel".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_DIAL,
								IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432),
								R.string.dialer_not_available);
				return true;
			}

			// SMS schemes leave the app only when the custom handler is off; otherwise they fall
			// through to the custom branch.
			if (!useCustomLinkHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW,
								IntentFactory.buildUri(uri, 5418),
								R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW,
								IntentFactory.buildUri(uri, 5418),
								R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW,
								IntentFactory.buildUri(uri, 5432),
								R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW,
								IntentFactory.buildUri(uri, 5383),
								R.string.no_app_found_to_open_url);
				return true;
			}

			// Custom branch: web URIs load in the WebView. Anything else is converted by
			// IntentFactory.toExternalUri and opened through IntentHelper.openUrl, with a toast
			// when no app takes it.
			if (useCustomLinkHandler) {
				String fallbackUrl = null;
				Uri fallbackUri = null;

				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = urlString;
						return false;
					}

					fallbackUri = IntentFactory.toExternalUri(uri);
					fallbackUrl = fallbackUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), fallbackUrl);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}
					lastUrl = fallbackUrl;
					return true;
				}
				catch (Exception e) {
					// The toast text depends on how far conversion got. A non-null fallbackUri
					// means conversion succeeded and opening failed, so it is the URI named.
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
								Toast.LENGTH_SHORT).show();
					}
					else if (fallbackUri != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = fallbackUrl;
						return true;
					}
					else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
								Toast.LENGTH_SHORT).show();
					}
					// For a web URI or a failed conversion, lastUrl keeps the original, and true
					// still stops the WebView from loading it.
					lastUrl = urlString;
					return true;
				}
			}
			else if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(urlString)) {
				// Back on the blank page: handle the last link again or reload it
				boolean isReroutingUri = false;
				Uri backUri = Uri.parse(lastUrl);
				if (backUri != null) {
					String backScheme = backUri.getScheme();
					isReroutingUri = "mivorio".equals(backScheme) ||
							"tel".equals(backScheme) ||
							"mailto".equals(backScheme) ||
							"geo".equals(backScheme) ||
							"market".equals(backScheme) ||
							"vnd.youtube".equals(backScheme) ||
							"sms".equals(backScheme) ||
							"smsto".equals(backScheme);
				}
				if (isReroutingUri) {
					handleUrl(view, backUri);
				}
				else {
					view.loadUrl(lastUrl);
				}
				return true;
			}

			// Any other URI is recorded and left for the WebView to load.
			lastUrl = urlString;
			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded as lastUrl but never loaded.
			if ((url != null) && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			}

			lastUrl = url;
			return true;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
			// The request-based variant on newer platforms shares the same routing.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			// Both error callbacks funnel into showConnectionError. This variant also reports
			// sub-resource failures, which the currentUrl check filters out.
			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// currentUrl tracks the last real page started, so Refresh reloads it.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			// Marks the load and turns the refresh item into a progress spinner.
			pageLoading = true;
			updateRefreshIcon();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				// Removing the action view brings back the plain refresh icon.
				MenuItemCompat.setActionView(refreshItem, null);
			}
			// Flushes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// Clearing the history when the blank page finishes leaves canGoBack false, so the
				// back key then falls through to the activity.
				view.clearHistory();
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// After the renderer is gone, the WebView is destroyed and nulled, and every later use
			// in this class checks for null. Returning true tells the system the crash was
			// handled.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
	}

	@Override
	protected boolean isDetailActivity() {
			return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Parent reachability is decided by the shared static navHelper.
		return navHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website101145_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean geolocationEnabled = true;
	private boolean zoomEnabled = true;
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Requested together under request code 1, matching the check in onRequestPermissionsResult.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only code 1 with a pending callback is handled here, and the rest goes to the
		// superclass. Access is granted only if every result is granted, and empty results count
		// as a denial. The callback and origin are cleared after answering so a later result
		// cannot reuse them.
		if ((requestCode == 1) && (geoCallback != null) && (geoOrigin != null)) {
			boolean granted = true;
			if (grantResults.length > 0) {
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			} else {
				granted = false;
			}
			geoCallback.invoke(geoOrigin, granted, false);
			geoCallback = null;
			geoOrigin = null;
			return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection. It does nothing when
	 * webView is null or the method is missing, and lookup or invocation exceptions are swallowed.
	 */
	private void callWebViewMethod(String name) {
		if (webView != null) {
		try {
			Method m;
			m = WebView.class.getMethod(name);
			m.invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A preset themeId is kept; the lookup only fills the -1 default.
		if (this.themeId == -1) {
			this.themeId = ThemeResolver.resolve(this);
		}
		setToolbarTitle(R.string.Website101145_activity_title);

		// Creates the sync manager before onResume, onPause and onPageFinished call getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
	    if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	    }
		// zoomEnabled drives the zoom and viewport settings together; hiding the display controls
		// leaves pinch zoom without on-screen buttons.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to an app registered for the MIME type. Failing that, the URL is
		// opened through IntentHelper, and only if that fails too is a toast shown.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					}
					catch (ActivityNotFoundException noBrowser) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String url = "";
		Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
		}
		if ((url == null) || url.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website101145_webview_content));
			}
		}
		else {
			url = "file:///android_asset/Website101145" +  url;
			webView.loadUrl(url);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// updateRefreshIcon does nothing before refreshItem exists, so a load that started earlier
		// gets its spinner here.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			updateRefreshIcon();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and leaves the activity only when there is nothing
		// to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// currentUrl is preferred because, after an error, the WebView shows
					// about:blank and reload() would only reload the blank page.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView, stops cookie syncing and clears resumed so error dialogs are
		// suppressed while in the background.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	protected final void updateRefreshIcon() {
		if (refreshItem != null) {
			// Swaps the refresh icon for the progress layout; onPageFinished swaps it back.
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Stores WebView history in the bundle that onCreate restores from when no page extra
			// is given.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
