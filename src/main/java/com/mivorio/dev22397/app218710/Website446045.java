/*
 * Hosts one WebView that opens a bundled asset page named by an intent extra, a restored state or
 * a URL from a string resource, and decides for each link whether to load it in place or hand it
 * to another app. The lifecycle methods pass pause and resume to the WebView by reflection and
 * start or stop cookie syncing. PageClient records each started URL in pageUrl, which refresh and
 * the connection-error dialog reload later. ChromeClient answers geolocation prompts, and when
 * runtime permission is still needed it stores the callback and origin in fields that
 * onRequestPermissionsResult completes under request code 1.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Website446045 extends MivorioActivity {

	WebView webView;
	/**
	 * Last URL whose load started other than about:blank, set in onPageStarted; stays null until
	 * the first page starts.
	 */
	private String pageUrl;
	/**
	 * True from onResume until onPause; the connection-error dialog is only built while this is
	 * true.
	 */
	private boolean resumed = false;

	MenuItem refreshItem;

	/**
	 * Static, so every instance shares one checker; only isParentReachable uses it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 marks the theme as not yet resolved, so onCreate resolves it at most once per instance.
	 */
	int themeResId = -1;

	public void onCreate(Bundle savedInstanceState) {
		String navigationUrl = "";
		super.onCreate(savedInstanceState);
		if (themeResId == -1) {
			themeResId = ThemeResolver.resolve(this);
		}
		setToolbarTitle(R.string.Website446045_activity_title);

		// The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
		// call getInstance on it, or those calls throw.
		CookieSyncManager.createInstance(this);

		this.webView = (WebView)findViewById(R.id.webView1);

		this.webView.setWebChromeClient(new ChromeClient());

		// Field initializers run before onCreate, so this reads the value declared with the field.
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


		// Mixed-content mode and third-party cookies exist only from API 21, so older versions
		// skip both.
		if (Build.VERSION.SDK_INT >= 21 ) {
		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptThirdPartyCookies(webView, true);

		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled drives all four zoom settings together; on-screen zoom buttons stay hidden
		// while pinch zoom follows the flag.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed off rather than saved: first an ACTION_VIEW intent with the
		// server's MIME type, then IntentHelper.openUrl, then a toast if neither finds an app.
		webView.setDownloadListener(new DownloadListener(){
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e)  {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException noBrowser) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});


		// getStringExtra returns null when the extra is absent, hence the null check below.
		String pageName = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageName = intent.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
		}
		if ((pageName != null) && (!pageName.equals(""))) {

			navigationUrl =  "file:///android_asset/Website446045" + pageName;
			webView.loadUrl(navigationUrl);

		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website446045_webview_content));
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Kept so updateRefreshIcon and onPageFinished can swap its action view; if a load began
		// before the menu existed, the spinner is shown now.
		refreshItem = menu.findItem(R.id.refresh);
		if (loadingPage) {
			updateRefreshIcon();
		}

		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

	public void onDestroy() {
		// Destroyed before super and nulled, so later callbacks' null checks skip it.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView history first and leaves the activity only when there is no
		// history left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && (this.webView.canGoBack()))
		{
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			default:
				return super.onOptionsItemSelected(item);
			// Refresh loads pageUrl rather than the current URL, which matters after an error
			// replaced the page with about:blank; reload() is used only when no page has started
			// yet.
			case R.id.refresh:
				if (this.webView != null) {
					if (pageUrl != null) {
						this.webView.loadUrl(this.pageUrl);
					} else {
						this.webView.reload();
					}
				}
				return true;
		}
	}

	public void onPause() {
		super.onPause();
		invokeWebViewNoArgMethod("onPause");

		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The result counts as granted only if there is at least one entry and every entry is
		// granted: {GRANTED, DENIED} gives false, and an empty array also gives false. Clearing
		// both fields afterwards makes a later code-1 result fall through to super.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean permitted = false;
			if (grantResults.length > 0) {
				permitted = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						permitted = false;
						break;
					}
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, permitted, false);
			pendingGeoCallback = null; pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	public void onResume() {
		super.onResume();
		invokeWebViewNoArgMethod("onResume");

		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// This bundle is what onCreate restores when no page extra is given.
			this.webView.saveState(outState);
		}

	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	protected void setContentView() {
		// Supplies the layout that holds webView1, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it; all three reflection
	 * exceptions are ignored, so a missing method does nothing. Nothing happens once webView is
	 * null.
	 */
	private void invokeWebViewNoArgMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			}
			catch (NoSuchMethodException e) {}catch (IllegalAccessException e) {}catch (InvocationTargetException e) {}
		}
	}

	private int initialScale = -1;

	/**
	 * When false, sms and smsto links go to an external app and other ordinary links load in
	 * place; when true, non-web links are converted and opened outside.
	 */
	private boolean openExternally = false;

	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it to show the
	 * spinner.
	 */
	private boolean loadingPage = false;

	private boolean geolocationEnabled = true;
	private boolean zoomEnabled = true;

	/**
	 * Both are requested together under request code 1, which onRequestPermissionsResult matches.
	 */
	private final static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * Held only while a permission request or rationale dialog is pending.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	final class ChromeClient extends WebChromeClient {
		private ChromeClient() {
		}

		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, ignoring the current and total quota: an estimate
			// of 5 MB yields 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * Grants at once only if both fine and coarse location are already granted; otherwise
		 * stores the callback and origin, then shows a rationale dialog or requests permission
		 * directly. If geolocationEnabled is false, it denies.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if(geolocationEnabled) {
				int result = PackageManager.PERMISSION_DENIED;
				if(	(ContextCompat.checkSelfPermission(Website446045.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
						(ContextCompat.checkSelfPermission(Website446045.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) ) {
					result = PackageManager.PERMISSION_GRANTED;
				}
				if(result == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Keep the callback and origin so it can be invoked when the user
					// makes a choice to allow or deny this application to use location service
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website446045.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Website446045.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Provide an additional rationale to the user. This would happen if the user denied the
						// request previously, but didn't select the "Never ask again" checkbox.
						//
						// Display a dialog with rationale.
						String rationale = getString(R.string.location_permission_request);
						// OK requests permission, with the answer arriving in
						// onRequestPermissionsResult; Cancel denies at once.
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website446045.this, locationPermissions, 1);
										return;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						// Dismissing the dialog by back or an outside tap also denies.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Website446045.this)
								.setMessage(rationale)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
										// On cancel callback
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					} else {
						// Location permission has not been granted yet. Request it directly.
						ActivityCompat.requestPermissions(Website446045.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Replaces the refresh item with a progress layout; onPageFinished restores it by setting a
	 * null action view.
	 */
	protected final void updateRefreshIcon() {
		if(refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}

	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Website446045_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return "Website"; }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Passes "material" to the shared checker.
     */
    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	@Override public String[] getParentClassNamesArray() {  return  getResources().getStringArray(R.array.activity_000_classes); }
	@Override public void onBackPressed() { super.onBackPressed(); }

	@Override protected boolean isDetailActivity() { return false; }

	final class PageClient extends WebViewClient {
		/**
		 * Last URL handed to routing, replayed when the WebView is asked to load about:blank.
		 */
		String pendingUrl = "";

		private PageClient() {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		private boolean launchExternalIntent(Uri uri, String scheme) {
			// Recorded before the attempt, so it is set even when no app is found; any exception
			// becomes a toast and a false result.
			pendingUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(Website446045.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessage) {
			// A fallbackMessage of 0 suppresses the toast on failure.
			pendingUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if(fallbackMessage != 0) {
					final Toast toast = Toast.makeText(getApplicationContext(), fallbackMessage, Toast.LENGTH_SHORT);
					toast.show();
				}
				return false;
			}
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed: true keeps the WebView from loading it.
			if(url == null || url.equals("")) {
				pendingUrl = url;
				return true;
			}
			return routeUrl(view, Uri.parse(url));
		}

		@TargetApi(24)
		@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return routeUrl(view, request.getUrl());
		}


		/**
		 * Returning true means the WebView must not load the URI itself; false lets it load.
		 * Checks run in order: app URIs, tel, sms while openExternally is false, mailto, geo,
		 * market, vnd.youtube, the openExternally branch, the webkit asset URL, about:blank, then
		 * ordinary loading.
		 */
		private boolean routeUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();

			// Catch mivorio:// resource URLs
			if(UriUtils.isAppUri(uri)) {
				// The URI counts as handled even when it fails to open; only a toast reports the
				// failure.
				if (!IntentHelper.openUri(Website446045.this, uri)) {
					String errorMsg = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
					Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
				}
				pendingUrl = uri.toString();
				return true;
			}

			// Manually open tel URLs
			if("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in and does not place the
				// call.
				launchIntentWithFallback(	Intent.ACTION_DIAL,
						IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432),
						R.string.dialer_not_available);
				return true;
			}

			// Open SMS/SMS URL ourselves in external app
			if(!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// With openExternally true, sms links skip this and reach the openExternally
				// branch below.
				launchExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}

			// This and the next three schemes all use ACTION_VIEW with their own toast text, and
			// return true whether or not an app opened.
			if("mailto".equals(scheme)) {
				launchIntentWithFallback(	Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			}

			if("geo".equals(scheme)) {
				launchIntentWithFallback(	Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			}

			if("market".equals(scheme)) {
				launchIntentWithFallback(	Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			}

			if("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(	Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			}

			// Web URIs still load in place here; other URIs are converted by
			// IntentFactory.toExternalUri and opened outside, and a missing app only shows a
			// toast. Any other exception in the try falls to the messages below.
			if(openExternally) {
				String cleanedUpUrl = null;
				Uri cleanedUpUri = null;

				try {

					if (UriUtils.isWebUri(uri)) {
						pendingUrl = uriString;
						return false;
					}

					cleanedUpUri = IntentFactory.toExternalUri(uri);
					cleanedUpUrl = cleanedUpUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), cleanedUpUrl);
					} catch (ActivityNotFoundException e)  {
						final Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
						toast.show();
					}
					pendingUrl = cleanedUpUrl;
					return true;
				} catch (Exception e) {
				}

				// After an exception, the message text comes from the formatted original URI, the
				// converted URI if conversion succeeded, or else the original URI.
				if(UriUtils.isWebUri(uri)) {
					String errorMsg = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
					final Toast toast = Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT);
					toast.show();
				} else if(cleanedUpUri != null){
					String errorMsg = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(cleanedUpUri));
					final Toast toast = Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT);
					toast.show();
					pendingUrl = cleanedUpUrl;
					return true;
				} else {
					String errorMsg = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
					final Toast toast = Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT);
					toast.show();
				}

				pendingUrl = uriString;
				return true;
			}

			// Only this exact asset URL is allowed to load in place here.
			if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			}

			// about:blank replays pendingUrl: a scheme handled above is routed again, for example
			// "mailto:…" opens the mail app, while anything else, such as an https URL, is loaded
			// into the WebView.
			if("about:blank".equalsIgnoreCase(uriString)) {
				Uri blankUri = Uri.parse(pendingUrl);
				boolean handled = false;
				if(blankUri != null) {
					scheme = blankUri.getScheme();
					if("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) ||
							"sms".equals(scheme) || "smsto".equals(scheme)) {
						handled = true;
					}
				}
				if(handled) {
					routeUrl(view, blankUri);
				} else {
					view.loadUrl(pendingUrl);
				}
				return true;
			}

			// Ordinary URLs are remembered, and the WebView loads them itself.
			pendingUrl = uriString;
			return false;
		}

		public void onLoadResource(WebView view, String url) {
		}

		@TargetApi(24)
		@Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// The newer overload passes the request URL and error code.
			showConnectionErrorIf(view, request.getUrl().toString(), error.getErrorCode());
		}

		@SuppressWarnings("deprecation")
		@Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The older overload passes only the failing URL.
			retryConnectionError(view, failingUrl);
		}

		private void retryConnectionError(final WebView view, final String failingUrl) {
			// Only a failure of the main page, where the failing URL equals pageUrl, is handled;
			// errors for other URLs are ignored.
			if (pageUrl == null || !pageUrl.equals(failingUrl)) {
				return;
			}

			// The failed page is replaced with about:blank before the dialog is built, even when
			// no dialog follows.
			view.loadUrl("about:blank");

			// No dialog while paused or finishing, since it would need a live window.
			if (!resumed || isFinishing()) {
				return;
			}

			String title = "No Internet connection";
			String message = "Please check your connection and try again.";
			final String retry = "Retry";
			final String cancel = "Cancel";

			DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
				// Retry works because onPageStarted never overwrites pageUrl with about:blank.
				public void onClick(DialogInterface dialog, int whichButton) {
					if(pageUrl != null)
						view.loadUrl(pageUrl);
				}
			};

			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(Website446045.this);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(retry, retryListener);
			builder.setNegativeButton(cancel, cancelListener);
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		private void showConnectionErrorIf(final WebView view, final String failingUrl, final int errorCode) {
			retryConnectionError(view, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading flag, restores the refresh icon and flushes cookies to storage.
			loadingPage = false;
			if(refreshItem != null)
				MenuItemCompat.setActionView(refreshItem, null);

			CookieSyncManager.getInstance().sync();

			// When the blank error page finishes, the whole back history is cleared, so canGoBack
			// is false and Back falls through to the activity.
			if(url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so pageUrl keeps the page that failed, for refresh and retry.
			if(!url.equals("about:blank"))
				pageUrl = url;

			loadingPage = true;
			updateRefreshIcon();
		}

		@Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true tells the system the crash was handled, so the app keeps running; the
			// nulled field makes later lifecycle calls skip the dead WebView.
			if(Website446045.this.webView != null) {
				Website446045.this.webView.destroy();
				Website446045.this.webView = null;
			}
			return true;
		}
	}
}
