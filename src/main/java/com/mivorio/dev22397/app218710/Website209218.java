/*
 * Shows one WebView screen that loads a bundled asset page named by an intent extra, a restored
 * WebView state, or a URL from a string resource, and sends links with other schemes to outside
 * apps. onCreate sets up the WebView and installs two inner clients: PermissionWebChromeClient
 * answers geolocation prompts and storage quota requests, and NavigationWebViewClient decides for
 * each URL whether the WebView loads it or an intent is launched. The clients and the activity
 * share state: currentUrl drives refresh and error retry, pageLoading and refreshItem keep the
 * progress spinner right whether the menu or the page comes first, and pendingGeoCallback with
 * pendingGeoOrigin carry a location prompt across the runtime permission request that
 * onRequestPermissionsResult completes. Lifecycle methods pass pause and resume on to the WebView
 * and to cookie syncing.
 */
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
import android.view.MenuInflater;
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

public class Website209218 extends MivorioActivity {
    

	WebView webView;
	MenuItem refreshItem;
	/**
	 * Last non-blank URL whose load started; refresh reloads it, and load errors are reported only
	 * when they fail this URL.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the load-error dialog is skipped while it is false.
	 */
	private boolean resumed;
	/**
	 * -1 means not resolved yet; onCreate resolves it only in that case.
	 */
	int themeResId = -1;
	private int pendingIndex = -1;
	/**
	 * When true, sms links are no longer handled as sms and every non-web link is converted and
	 * handed to an outside browser.
	 */
	private boolean externalSchemeMode = false;
	/**
	 * Set when a page starts and cleared when it finishes, so a menu built mid-load can still show
	 * the spinner.
	 */
	private boolean pageLoading = false;
	/**
	 * Controls both the WebView geolocation setting and whether location prompts get answered or
	 * refused outright.
	 */
	private boolean geolocationEnabled = false;
	private static ParentChecker activityHelper = new ParentChecker();
	/**
	 * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Geolocation callback held while a runtime permission request or rationale dialog is open; it
	 * is answered and cleared in onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	/**
	 * Both location permissions are requested together, and the result counts as granted only if
	 * every entry is granted.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private String pendingGeoOrigin = null;

	// Calls a no-argument WebView method by name, ignoring it if unavailable
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod finds public methods, inherited ones included; a missing method or an
				// exception thrown inside it is swallowed, so the caller gets no signal.
				java.lang.reflect.Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException ex) {
			} catch (IllegalAccessException ex) {
			} catch (InvocationTargetException ex) {
			}
		}
	}

	protected final void startRefreshing() {
		// Swaps the refresh icon for the progress layout; does nothing before the menu exists,
		// which onCreateOptionsMenu makes up for by checking pageLoading.
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website209218_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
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
		if (this.themeResId == -1) {
			// Resolved only when unset, so a value already assigned before onCreate is kept.
			this.themeResId = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Website209218_activity_title);
		// Creates the cookie sync singleton that onResume, onPause and onPageFinished later fetch
		// with getInstance.
		CookieSyncManager.createInstance(this);
		this.webView = (WebView)findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new PermissionWebChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		WebViewClient mivorioClient = new NavigationWebViewClient();
		this.webView.setWebViewClient(mivorioClient);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's own data directory, built from the package name.
		this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookie control need Lollipop or later, so older
		// devices keep the defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		this.webView.getSettings().setDisplayZoomControls(false);
			
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

		// Downloads are never saved here: the URL goes first to an app that can view its MIME
		// type, then to a browser, and a toast appears only when both fail.
		this.webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url,
					String userAgent,
					String contentDisposition,
					String mimeType,
					long contentLength) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException noBrowser) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Source order is the navigation extra, then saved state, then the default URL resource.
		String pageUri = "";
		Intent intent = this.getIntent();
		if (intent != null) {
			pageUri = intent.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
		}

		if (pageUri != null && !pageUri.equals("")) {
			String uri = "file:///android_asset/Website209218" + pageUri;
			this.webView.loadUrl(uri);
		} else if (savedInstanceState != null) {
			// Restoring runs only when no navigation extra is present, so a recreated screen
			// opened with an extra reloads the asset page instead.
			this.webView.restoreState(savedInstanceState);
		} else {
			this.webView.loadUrl(this.getString(R.string.Website209218_webview_content));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// A page that began loading before the menu existed could not show the spinner then, so it
		// is shown now.
		if (pageLoading) startRefreshing();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

	@Override
	public void onDestroy() {
	    // The WebView is destroyed and nulled here; later callbacks that check webView for null
	    // then skip it.
	    if (webView != null) {
	    	webView.destroy();
	    	webView = null;
	    }
	    super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first; only with no history left does the activity handle
		// the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}    
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// currentUrl is preferred because after a load error the WebView shows
					// about:blank, and reload would only reload that blank page.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		this.invokeWebViewMethod("onPause");	    	
		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request code 1 is the one the chrome client uses for location; other codes, or a result
		// with nothing pending, go to the superclass.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		boolean isGranted = false;
		// An empty result array counts as denied; otherwise one denied entry is enough, e.g.
		// [GRANTED, DENIED] gives false.
		if (grantResults.length > 0) {
			isGranted = true;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					isGranted = false;
					break;
				}
			}
		}
		// The last argument false asks the WebView not to retain the decision, so the origin is
		// prompted again next time.
		pendingGeoCallback.invoke(pendingGeoOrigin, isGranted, false);
		// Clearing both fields keeps a repeated result from invoking the same callback twice.
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		this.invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// This saved state is what onCreate restores when no navigation extra is given.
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

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	private class PermissionWebChromeClient extends WebChromeClient {
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation disabled, every origin is refused without asking the user.
			if (geolocationEnabled) {
				// Both permissions already granted means the origin is allowed at once without any
				// dialog.
				if (ContextCompat.checkSelfPermission(Website209218.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Website209218.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
					return;
				}
				// Stored before any request so that onRequestPermissionsResult or the dialog
				// listeners can answer this prompt later.
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;
				// If neither permission needs a rationale the request goes straight out; otherwise
				// a dialog explains first, its OK starts the request, and Cancel or dismissal
				// denies the origin.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(Website209218.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
						!ActivityCompat.shouldShowRequestPermissionRationale(Website209218.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					ActivityCompat.requestPermissions(Website209218.this, locationPermissions, 1);
					return;
				}
				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Website209218.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website209218.this);
				builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
			} else {
				callback.invoke(origin, false, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(
			String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalSize, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}
	};

	final class NavigationWebViewClient extends WebViewClient {
		/**
		 * Last URL loaded or handed to another app; an about:blank request replays it.
		 */
		String lastUrl = "";
		
		private void showLoadErrorDialog(final WebView view, String failingUrl) {
			// Failures of subresources or of URLs other than the current page are ignored.
			if (currentUrl == null || !currentUrl.equals(failingUrl)) {
				return;
			}

			// A blank page replaces the error page; onPageStarted ignores about:blank, so
			// currentUrl stays the retry target.
			view.loadUrl("about:blank");
			// The blank page is loaded even when paused or finishing; only the dialog is skipped.
			if (!resumed || Website209218.this.isFinishing()) {
				return;
			}

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website209218.this);
			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (currentUrl != null) {
						view.loadUrl(currentUrl);
					}
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
		
		private boolean startIntentForUri(Uri uri, String scheme) {
			// Recorded before launching so that a later about:blank request can send this URI out
			// again.
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
				toast.show();
				return false;
			}
		}
		
		/**
		 * Order matters: the scheme handoffs are checked before externalSchemeMode, so tel,
		 * mailto, geo, market and vnd.youtube always go to intents, while sms reaches its branch
		 * only when the mode is off. Returning true stops the WebView from loading the URL.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriAsString = uri.toString();
			Toast toast;
			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openUri(Website209218.this, uri)) {
					toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT);
					toast.show();
				}
				// lastUrl is recorded even when the app URI could not be opened.
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				String phoneNumber = UriUtils.getPhoneNumber(uri);
				Uri dialerUri = IntentFactory.buildUri(phoneNumber, 5432);
				startIntentWithFallback(Intent.ACTION_DIAL, dialerUri, R.string.dialer_not_available);
				return true;
			} else if (!externalSchemeMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = IntentFactory.buildUri(uri, 5432);
				startIntentForUri(smsUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri mailUri = IntentFactory.buildUri(uri, 5418);
				startIntentWithFallback(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri geoUri = IntentFactory.buildUri(uri, 5418);
				startIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri marketUri = IntentFactory.buildUri(uri, 5432);
				startIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri youTubeUri = IntentFactory.buildUri(uri, 5383);
				startIntentWithFallback(Intent.ACTION_VIEW, youTubeUri, R.string.no_app_found_to_open_url);
				return true;
			} else if (externalSchemeMode) {
				// Everything except local pages is handed to an outside browser
				Uri browserUri = null;
				String browserUriString = null;
				try {
					// Web URIs stay in the WebView; anything else is converted by toExternalUri
					// and opened in a browser.
					if (UriUtils.isWebUri(uri)) {
						lastUrl = uriAsString;
						return false;
					}
					browserUri = IntentFactory.toExternalUri(uri);
					browserUriString = browserUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), browserUriString);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = browserUriString;
					return true;
				} catch (Exception e) {
					if (UriUtils.isWebUri(uri)) {
						toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT);
						toast.show();
						lastUrl = uriAsString;
						return true;
					}
					if (browserUri != null) {
						toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(browserUri)), Toast.LENGTH_SHORT);
						toast.show();
						lastUrl = browserUriString;
						return true;
					}
					toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT);
					toast.show();
					lastUrl = uriAsString;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(uriAsString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(uriAsString)) {
				Uri lastLoadedUri = Uri.parse(lastUrl);
				String lastLoadedScheme = lastLoadedUri != null ? lastLoadedUri.getScheme() : null;
				boolean isExternal = "mivorio".equals(lastLoadedScheme) || "tel".equals(lastLoadedScheme)
						|| "mailto".equals(lastLoadedScheme) || "geo".equals(lastLoadedScheme)
						|| "market".equals(lastLoadedScheme) || "vnd.youtube".equals(lastLoadedScheme)
						|| "sms".equals(lastLoadedScheme) || "smsto".equals(lastLoadedScheme);
				if (isExternal) {
					handleUrlOverride(view, lastLoadedUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Any other URL loads in the WebView and becomes lastUrl.
				lastUrl = uriAsString;
				return false;
			}
		}
		
		/**
		 * Builds a plain intent from action and URI; a toastMessage of 0 suppresses the failure
		 * toast.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int toastMessage) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (toastMessage != 0) {
					Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			// Restores the refresh icon once the spinner is no longer needed.
			if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			// Flushes cookies after every finished page.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// Clearing history after the blank page keeps back navigation from landing on it,
				// though it also drops all earlier entries.
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so currentUrl keeps naming the page to refresh or retry.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			startRefreshing();
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
			// Both error overloads go through showLoadErrorDialog, which filters by currentUrl.
			showLoadErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			Uri requestUri = request.getUrl();
			String failingUrl = requestUri.toString();
			showLoadErrorDialog(view, failingUrl);
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The activity's WebView is destroyed and nulled, and returning true tells the system
			// the loss was handled so the app process is not killed.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrlOverride(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading anything.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			final Uri uri = Uri.parse(url);
			return handleUrlOverride(view, uri);
		}
	}
}
