/*
 * Hosts a WebView screen that loads a start page and decides, for each navigation, whether the
 * WebView loads it or another app opens it. The start page comes from a launch extra pointing into
 * the app's assets, from saved state, or from a string resource. ChromeClient answers geolocation
 * prompts, keeping the WebView callback in pendingGeoCallback and pendingGeoOrigin until the
 * request-code-1 result reaches onRequestPermissionsResult. PageViewClient tracks currentUrl,
 * lastUri and the loading flag, drives the refresh spinner, and handles load errors on the current
 * page by showing a blank page and offering a retry. Lifecycle methods forward pause and resume to
 * the WebView and cookie sync, and destroy the WebView.
 */
package com.mivorio.dev22397.app218710;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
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

public class Website101143 extends MivorioActivity {
	WebView webView;
	/**
	 * -1 means not yet resolved; onCreate resolves it once through ThemeResolver.
	 */
	int cachedStyle = -1;
	/**
	 * Last page started other than about:blank; refresh, retry and error matching all rely on it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the connection-error dialog is only shown while this
	 * holds.
	 */
	private boolean resumed;
	/**
	 * Null until onCreateOptionsMenu runs, so every spinner update checks it first.
	 */
	MenuItem refreshItem;
	private int lastStatus = -1;
	/**
	 * When true, non-web links go to other apps through toExternalUri and the sms branch is
	 * skipped; it starts false and nothing here changes it.
	 */
	private boolean useExternalHandler = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
	 * show the spinner.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = true;
	/**
	 * Feeds the zoom, overview and wide-viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Both are requested together under request code 1, which onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Holds the WebView's geolocation callback across the asynchronous permission request;
	 * onRequestPermissionsResult clears it after answering.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper with the key "material".
		return helper.isReachable(this, "material");
	}

	private static ParentChecker helper = new ParentChecker();

	// Calls a no-argument WebView method by name, ignoring it where it is unavailable.
	private void invokeWebViewMethod(String name) {
		if (webView!=null) {
			// Looks the method up by name at run time; a missing method or a failed call is
			// ignored, and a null webView, after a render crash or destroy, is skipped.
			try {
				Class webViewClass = WebView.class;
				Method method = webViewClass.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			}
		}
	}

	final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@SuppressLint("NewApi")
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation off, the request is denied at once and nothing is stored.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			boolean hasFineLocationPermission = ContextCompat.checkSelfPermission(Website101143.this, android.Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED;
			boolean hasCoarseLocationPermission = ContextCompat.checkSelfPermission(Website101143.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED;
			// The site is allowed immediately only when both permissions are held; the last
			// argument false means the WebView does not remember the answer.
			if (hasFineLocationPermission && hasCoarseLocationPermission) {
				callback.invoke(origin, true, false);
				return;
			}
			// Stored before asking so the dialog listeners or onRequestPermissionsResult can
			// answer later.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;
			// A rationale dialog comes first when either permission was refused before; otherwise
			// the system request is made directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Website101143.this, Manifest.permission.ACCESS_FINE_LOCATION)
					|| ActivityCompat.shouldShowRequestPermissionRationale(Website101143.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				String message = getString(R.string.location_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The answer arrives in onRequestPermissionsResult, so the
								// callback is not invoked here.
								ActivityCompat.requestPermissions(Website101143.this, locationPermissions, 1);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Dismissing the dialog with back or a tap outside denies the request,
						// like Cancel.
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};
				new android.support.v7.app.AlertDialog.Builder(Website101143.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
			} else {
				ActivityCompat.requestPermissions(Website101143.this, locationPermissions, 1);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Other request codes, or results with no prompt waiting, go to the base class.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Granted only if at least one result came back and all are granted; an empty array counts
		// as denied, and [GRANTED, DENIED] gives false.
		boolean hasPermission = false;
		if (grantResults.length > 0) {
			hasPermission = true;
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					hasPermission = false;
					break;
				}
			}
		}
		pendingGeoCallback.invoke(pendingGeoOrigin, hasPermission, false);
		// Cleared so that a later result cannot answer a prompt that has already been answered.
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	final class PageViewClient extends WebViewClient {
		/**
		 * Last URI handled here or handed to another app; a later navigation to about:blank
		 * dispatches it again.
		 */
		String lastUri = "";
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * Records the URI and launches the action; on any exception it shows errorId as a toast
		 * unless errorId is 0, then returns false.
		 */
		private boolean tryStartActivity(String action, Uri uri, int errorId) {
			lastUri = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (Exception ex) {
				if (errorId != 0) {
					Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			// Flushes cookies to storage after every finished page.
			CookieSyncManager.getInstance().sync();
			// Keep the blank error page out of the back history
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The blank placeholder is skipped so that refresh and retry return to the real page.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}

		private void showConnectionError(final WebView view, String badUrl) {
			// Only errors for the page being shown react; failures whose URL differs from
			// currentUrl are ignored.
			if (currentUrl != null && currentUrl.equals(badUrl)) {
				view.loadUrl("about:blank");
				// While paused or finishing the dialog is skipped, but the blank page has already
				// replaced the failed one.
				if (!resumed || isFinishing()) {
					return;
				}
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website101143.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (currentUrl != null) {
							// Retry uses currentUrl, which onPageStarted kept unchanged when the
							// blank page loaded.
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
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		/**
		 * Builds the intent through IntentHelper with the original scheme; if creation or launch
		 * fails, a toast is shown and false is returned.
		 */
		private boolean openExternalIntent(Uri uri, String scheme) {
			lastUri = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		/**
		 * Returns true when the URI is handled here and the WebView must not load it, false to let
		 * the WebView load it; checks run in order: app URIs, fixed schemes, external-handler
		 * mode, asset folder, about:blank.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String fullUri = uri.toString();

			// App URIs are always consumed, even when opening fails and only a toast appears.
			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openUri(Website101143.this, uri)) {
					String prettyUrl = UriUtils.toDisplayString(uri);
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, prettyUrl), Toast.LENGTH_SHORT);
					toast.show();
				}
				lastUri = uri.toString();
				return true;
			}

			// The number is pulled out and rebuilt into a URI before dialing; true is returned
			// whether or not a dialer starts.
			if ("tel".equals(scheme)) {
				String number = UriUtils.getPhoneNumber(uri);
				uri = IntentFactory.buildUri(number, 5432);
				tryStartActivity(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
				return true;
			}
			// Only in the default mode; with useExternalHandler set, sms links fall into the
			// external block below.
			if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				uri = IntentFactory.buildUri(uri, 5432);
				openExternalIntent(uri, scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				uri = IntentFactory.buildUri(uri, 5418);
				tryStartActivity(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				uri = IntentFactory.buildUri(uri, 5418);
				tryStartActivity(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				uri = IntentFactory.buildUri(uri, 5432);
				tryStartActivity(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				uri = IntentFactory.buildUri(uri, 5383);
				tryStartActivity(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
				return true;
			}
			// openUri stays null unless toExternalUri succeeds, which later decides which failure
			// toast is shown.
			Uri openUri = null;
			String openUrl = null;

			if (useExternalHandler) {
				try {
					// Web URIs still load inside the WebView in this mode.
					if (UriUtils.isWebUri(uri)) {
						lastUri = fullUri;
						return false;
					}
					// Exceptions other than ActivityNotFoundException, from the conversion or the
					// open, leave the try and reach the toasts below.
					openUri = IntentFactory.toExternalUri(uri);
					openUrl = openUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), openUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUri = openUrl;
					return true;
				} catch (Exception ex) {
					// Falls through to the failure toast below
				}
				// The failure toast names the web URI, the converted URI if conversion worked, or
				// else the original URI; each case consumes the navigation.
				boolean isPlainIntent = UriUtils.isWebUri(uri);
				String prettyUrl;

				if (isPlainIntent) {
					prettyUrl = UriUtils.toDisplayString(uri);
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(prettyUrl)), Toast.LENGTH_SHORT).show();
					lastUri = fullUri;
					return true;
				}
				if (openUri != null) {
					prettyUrl = UriUtils.toDisplayString(openUri);
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, prettyUrl), Toast.LENGTH_SHORT).show();
					lastUri = openUrl;
					return true;
				}
				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastUri = fullUri;
				return true;
			}
			// This exact asset folder URL is left to the WebView.
			if ("file:///android_asset/webkit/".equals(fullUri)) {
				return false;
			}
			// A navigation to about:blank is turned into a retry of lastUri; for example, a
			// lastUri of mailto:a@b goes back through the mailto branch, while an http URI is
			// loaded again.
			if ("about:blank".equalsIgnoreCase(fullUri)) {
				boolean knownScheme = false;
				openUri = Uri.parse(lastUri);
				if (openUri != null) {
					scheme = openUri.getScheme();
					knownScheme = "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || ("vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme));
				}
				if (knownScheme) {
					handleUrlOverride(view, openUri);
				} else {
					view.loadUrl(lastUri);
				}
				return true;
			}
			// Everything else loads in the WebView and becomes lastUri.
			lastUri = fullUri;
			return false;
		}

		@RequiresApi(api = Build.VERSION_CODES.N)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The dead WebView is destroyed and the field nulled, so later calls skip it;
			// returning true tells the system the app handled the crash.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs are consumed without loading anything.
			if (url == null || url.equals("")) {
				lastUri = url;
				return true;
			}
			return handleUrlOverride(view, Uri.parse(url));
		}

		@RequiresApi(api = Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// On API 24 and later, requests go through the same routing as string URLs.
			return handleUrlOverride(view, request.getUrl());
		}

		@RequiresApi(api = Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			// Uses the same currentUrl match as the older error callback, based only on the
			// request URL.
			showConnectionError(view, request.getUrl().toString());
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be built after a page has started loading, so the spinner is started here
		// as well.
		if (loading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Replaces the refresh item with a progress view; onPageFinished removes it again.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.refresh) {
			if (webView != null) {
				// Reloads currentUrl instead of the WebView's own page, which may be the blank
				// placeholder after an error.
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (cachedStyle == -1) {
			cachedStyle = ThemeResolver.resolve(this);
		}
		setToolbarTitle(R.string.Website101143_activity_title);
		// Creates the cookie sync instance that onResume, onPause and onPageFinished fetch with
		// getInstance.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's own data folder, named after the package.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content and third-party cookie settings exist only from API 21.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (android.os.Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads first try an app that views the MIME type, then open the URL through
				// IntentHelper, then show a toast.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException noBrowser) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		String page = "";

		Intent startIntent = getIntent();
		if (startIntent != null) {
			page = startIntent.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
		}
		if (page != null && !page.equals("") && !hasParentSegment("file:///android_asset/Website101143" + page)) {
			page = "file:///android_asset/Website101143" + page;
			webView.loadUrl(page);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website101143_webview_content));
		}
	}

	// Reports whether the decoded path of the URL steps up to a parent folder.
	private static boolean hasParentSegment(String url) {
		// getPathSegments returns decoded segments, so an encoded ".." is still found; each
		// segment is also split on backslashes and trimmed, so "a\..\b" matches.
		for (String segment : Uri.parse(url).getPathSegments()) {
			for (String part : segment.split("\\\\")) {
				if (part.trim().equals("..")) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// The WebView history saved here is what restoreState uses in onCreate.
			webView.saveState(outState);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and leaves the screen only when there is none.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		// Cookie syncing runs only while the screen is in the foreground; onPause stops it.
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onDestroy() {
		// Destroyed before the base teardown and nulled so that any later callback skips it.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a resource array, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website101143_activity_title);
	}

}
