/*
 * Hosts one WebView that shows either a bundled asset page named by an intent extra, the restored
 * history, or a URL from resources, and wires it to two inner clients. ChromeClient answers
 * database-quota and geolocation prompts. PageClient routes every navigation through handleUrl,
 * which hands non-web schemes to other apps and reports load errors with a retry dialog. A pending
 * geolocation prompt is parked in geoCallback/geoOrigin until onRequestPermissionsResult answers
 * it under request code 1. The lifecycle callbacks forward pause and resume to the WebView and
 * toggle cookie syncing, and the resumed flag gates the error dialog.
 */
package com.mivorio.dev22397.app218710;

import android.Manifest.permission;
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

/**
 * The inner clients read and write this activity's fields directly, so currentUrl, pageLoading,
 * refreshItem and the geolocation fields are shared state between the activity and both clients.
 */
public class Website446048 extends MivorioActivity {

	/**
	 * The same array is requested with code 1 in both request paths, and
	 * onRequestPermissionsResult answers only that code.
	 */
	private static String locationPermissions[] = {permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION};
	private static ParentChecker activityHelper = new ParentChecker();

	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 marks the theme as not yet resolved; onCreate resolves it only in that case.
	 */
	int themeId = -1;
	/**
	 * Holds the URL of the last page load that started, except about:blank. Refresh and Retry
	 * reload it, and showConnectionError acts only on errors for this URL.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; showConnectionError shows its dialog only while this is
	 * true.
	 */
	private boolean resumed;
	private int sourceType = -1;
	/**
	 * When true, sms/smsto links skip their own branch in handleUrl, and non-web URIs are
	 * converted and opened outside the WebView.
	 */
	private boolean externalHandling = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can still
	 * show the progress view.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = true;
	/**
	 * This one flag drives five zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Pending geolocation prompt, kept while the system permission dialog is open.
	 * onRequestPermissionsResult answers it and then clears both fields.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website446048_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@SuppressWarnings("unused")
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material"); //$NON-NLS-1$
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@TargetApi(21)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (themeId == -1)
			themeId = ThemeResolver.resolve(this);

		setToolbarTitle(R.string.Website446048_activity_title);

		WebChromeClient browserClient = new ChromeClient();
		PageClient pageClient = new PageClient();

		// The sync manager is created here because onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(browserClient);

		// This only turns the feature on in the WebView; whether a page gets a location is decided
		// in ChromeClient.onGeolocationPermissionsShowPrompt.
		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(pageClient);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// From Lollipop on, mixed http/https content runs in compatibility mode and third-party
		// cookies are accepted for this WebView.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			//noinspection deprecation
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Pinch zoom is enabled when zoomEnabled is true, but the on-screen zoom buttons are
		// always hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are not fetched by the WebView. A view intent with the reported MIME type is
		// tried first, then IntentHelper.openUrl, and a toast appears if neither finds an app.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url,
										String userAgent, String contentDisposition, String mimeType,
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

		String startingPage = "file:///android_asset/Website446048";

		String navPage = "";
		Intent i = getIntent();
		if (i != null)
			navPage = i.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");

		// Priority is the navigation extra first, then saved WebView state, then the default URL
		// resource. When the extra is present, a saved state is ignored and the extra page
		// reloads.
		if (navPage != null && !navPage.equals("")) {
			String pageToLoad = startingPage + navPage;
			webView.loadUrl(pageToLoad);

		} else
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				String url = getString(R.string.Website446048_webview_content);

				webView.loadUrl(url);
			}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so updateRefreshIcon and onPageFinished can swap its action view later.
		refreshItem = menu.findItem(R.id.refresh);

		// Covers a page load that started before the menu existed, so the progress view still
		// appears.
		if (pageLoading)
			updateRefreshIcon();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				// currentUrl is preferred over reload() because after a load error the WebView
				// holds about:blank. reload() would reload the blank page, while currentUrl still
				// names the failed page.
				if (webView != null) {
					if (currentUrl != null)
						webView.loadUrl(currentUrl);
					else
						webView.reload();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Replaces the refresh button with the progress layout; onPageFinished sets the action view
	 * back to null.
	 */
	protected final void updateRefreshIcon() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first and falls back to the activity only when
		// there is no page to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		// The field is nulled after destroy, and the lifecycle, menu and back-key code all check
		// for null before using it.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();

	}

	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
										   final int[] grantResults) {
		// Results for other request codes, or with no prompt pending, go to the superclass.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// An empty grantResults (the request was interrupted) counts as denied. Any entry other
		// than PERMISSION_GRANTED denies both permissions together.
		boolean hasPermission = false;
		if (grantResults.length > 0) {
			hasPermission = true;
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED)
					hasPermission = false;
			}
		}

		// The third argument is false, so WebView does not remember the answer and the page's next
		// location request prompts again.
		geoCallback.invoke(geoOrigin, hasPermission, false);
		geoCallback = null;
		geoOrigin = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Writes the WebView history into the bundle; onCreate restores it only when no
			// navigation extra is present.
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

	final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
											long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {

			// Grants twice the size the page estimates, ignoring currentQuota and totalQuota. An
			// estimate of 5 MB gets a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
													   final GeolocationPermissions.Callback callback) {
			// With geolocation turned off, every page request is denied without any prompt.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// Check permission and show warning if needed
			int hasFine = android.support.v4.content.ContextCompat.checkSelfPermission(Website446048.this, permission.ACCESS_FINE_LOCATION);
			int hasCoarse = android.support.v4.content.ContextCompat.checkSelfPermission(Website446048.this, permission.ACCESS_COARSE_LOCATION);
			// Both fine and coarse location must already be granted; if either is missing, the
			// prompt is parked and a request starts.
			if (hasFine != PackageManager.PERMISSION_GRANTED || hasCoarse != PackageManager.PERMISSION_GRANTED) {
				geoCallback = callback;
				geoOrigin = origin;
				// The request goes out directly unless Android asks for a rationale for either
				// permission. In that case a dialog comes first: OK requests, while Cancel or
				// dismissing the dialog denies the page.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(Website446048.this, permission.ACCESS_FINE_LOCATION) &&
						!ActivityCompat.shouldShowRequestPermissionRationale(Website446048.this, permission.ACCESS_COARSE_LOCATION)) {
					ActivityCompat.requestPermissions(Website446048.this, locationPermissions, 1);
				}
				else {
					String msg = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Website446048.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
							}
						}
					};
					DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							geoCallback.invoke(geoOrigin, false, false);
						}
					};

					new android.support.v7.app.AlertDialog
					.Builder(Website446048.this)
							.setMessage(msg)
							.setPositiveButton(android.R.string.ok, buttons)
							.setNegativeButton(android.R.string.cancel, buttons)
							.setOnCancelListener(onCancel).create().show();
				}
			}
			else {
				// Both permissions are held, so the origin is allowed for this request only.
				callback.invoke(origin, true, false);
			}
		}
	}

	final class PageClient extends WebViewClient {
		/**
		 * Last URL that handleUrl or a launch helper processed. A later navigation to about:blank
		 * uses it to reopen the page or dispatch it again.
		 */
		String lastLoadedUrl = "";

		/*
		 * Display error to the user
		 */
		private void showConnectionError(final WebView view, String url)
		{
			// Errors for any URL other than the current page are ignored, so a failed image on
			// page A does not blank page A.
			if (currentUrl == null || !currentUrl.equals(url)) return;

			// Clear last loaded
			view.loadUrl("about:blank");

			// The page is blanked even when the activity is paused or finishing, but the dialog is
			// skipped then.
			if (!resumed) return;
			if (isFinishing()) return;

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website446048.this);
			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");

			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (currentUrl != null) view.loadUrl(currentUrl);
				}
			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.create().show();
		}

		/**
		 * Records the URL before launching so the about:blank branch can dispatch it again. Any
		 * exception from building or starting the intent gives a toast and a false result.
		 */
		private boolean launchUriIntent(Uri data, String scheme) {
			lastLoadedUrl = data.toString();
			try {
				Intent i = IntentHelper.createIntent(data, scheme);
				startActivity(i);
				return true;
			} catch (Exception e)
			{
				Toast toast = Toast.makeText(getApplicationContext(),
						R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
				toast.show();
			}
			return false;
		}

		/**
		 * Returns true when the URL was dealt with here and the WebView must not load it, or false
		 * to let the WebView load it. Checks run in this order: app URIs, fixed schemes, external
		 * handling, the webkit asset URL, about:blank, and then a plain load.
		 */
		private boolean handleUrl(WebView view, Uri data) {
			String scheme = data.getScheme();

			String url = data.toString();

			if (UriUtils.isAppUri(data)) {
				if (!IntentHelper.openUri(Website446048.this, data)) {
					Toast toast = Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(data)), Toast.LENGTH_SHORT);
					toast.show();
				}
				lastLoadedUrl = data.toString();
				return true;
			}

			// tel always goes to the dialer, even when externalHandling is true. sms/smsto use
			// launchUriIntent only when externalHandling is false and otherwise fall to the
			// external branch.
			if ("tel".equals(scheme)) {
				launchActionIntent(android.content.Intent.ACTION_DIAL,
						IntentFactory.buildUri(UriUtils.toDialUri(data), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(IntentFactory.buildUri(data, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(data, 5418),
						R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(data, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(data, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(data, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalHandling) {
				Uri replacementUri = null;
				// Web URIs still load inside the WebView. Other URIs are converted and opened
				// outside, and an exception other than ActivityNotFoundException drops through to
				// the toast section below.
				try {
					// Never handle our special URIs
					if (UriUtils.isWebUri(data)) {
						lastLoadedUrl = url;
						return false;
					}

					replacementUri = IntentFactory.toExternalUri(data);
					url = replacementUri.toString();
					try {
						try {
							IntentHelper.openUrl(view.getContext(), url);
						} catch (ActivityNotFoundException e) {
							Toast toast = Toast.makeText(getApplicationContext(),
									R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
							toast.show();
						}
						lastLoadedUrl = url;
						return true;
					} catch (Exception e) {
					}
				} catch (Exception e) {
				}

				// The failure toast names the original URI for web URIs, or the converted URI when
				// conversion succeeded (that branch shows and returns early). Otherwise it names
				// the original URI.
				Toast toast;
				if (UriUtils.isWebUri(data)) {
					toast = Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(data))), Toast.LENGTH_SHORT);
				} else if (replacementUri != null) {
					toast = Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(replacementUri)), Toast.LENGTH_SHORT);
					toast.show();

					lastLoadedUrl = url;
					return true;
				} else {
					toast = Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(data)), Toast.LENGTH_SHORT);
				}
				toast.show();
				lastLoadedUrl = url;
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// Reopen the last URL, or hand it off again if it used a special scheme
				Uri lastUri = Uri.parse(lastLoadedUrl);
				boolean retryLoad = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
							"market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
						retryLoad = true;
					}
				}

				if (retryLoad) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastLoadedUrl);
				}
				// True stops the WebView from navigating to the blank page itself.
				return true;
			}
			lastLoadedUrl = data.toString();
			return false;
		}

		/**
		 * Records the URL and starts an intent with the given action. A failMsg of 0 makes a
		 * failed launch silent; otherwise that string appears as a toast.
		 */
		private boolean launchActionIntent(String actionType, Uri data, int failMsg) {
			lastLoadedUrl = data.toString();
			try {
				Intent i = new Intent(actionType, data);
				startActivity(i);
				return true;
			} catch (Exception e) {
				if (failMsg != 0) {
					Toast toast = Toast.makeText(getApplicationContext(),
							failMsg, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			return false;
		}

		public void onLoadResource(WebView view, String url) {
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// An empty or null URL is swallowed: nothing loads and true is returned.
			if (url == null || url.equals("")) {
				lastLoadedUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
		public void onPageStarted(WebView view, final String url, Bitmap favicon) {
			// about:blank is skipped so currentUrl keeps the real page after showConnectionError
			// blanks the view.
			if (!url.equals("about:blank")) currentUrl = url;
			pageLoading = true;
			updateRefreshIcon();
		}

		@Override
		@TargetApi(24)
		public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
			error.getErrorCode();
			String failingUrl = req.getUrl().toString();
			// This overload also fires for subresources; showConnectionError filters those out by
			// comparing with currentUrl.
			showConnectionError(view, failingUrl);
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onReceivedError(WebView view, int errorCode, String error, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
			// Attempt to destroy the WebView
			if (webView != null)
			{
				// The activity's WebView is destroyed and nulled; returning true tells the system
				// the app handled the lost renderer, so the app process is not killed.
				webView.destroy();
				webView = null;
			}

			return true;
		}

		@TargetApi(Build.VERSION_CODES.BASE_1_1)
		public void onPageFinished(WebView view, final String url) {
			// Clears the loading flag and removes the progress view from the refresh item.
			pageLoading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

			// Sync cookies to disk
			CookieSyncManager.getInstance().sync();

			// Clearing history after the blank page makes canGoBack false, so Back leaves the
			// activity instead of returning to the failed page.
			if (url.equals("about:blank"))
				view.clearHistory();
		}
	}
}
