/*
 * Shows a web page in a WebView inside a toolbar activity and sends non-web links to other apps.
 * onCreate sets up the WebView and loads a bundled asset page named in the launch intent, else
 * saved state, else a URL from a string resource. PageViewClient steers each navigation, records
 * the last handled URL in lastUrl, and swaps a failed main page for about:blank plus a retry
 * dialog. ChromeClient answers page location prompts, holding the WebView callback in geoCallback
 * and geoOrigin until onRequestPermissionsResult settles it. The shared fields currentUrl,
 * loadingPage and resumed link both clients to the refresh spinner and the activity lifecycle.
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
 * The overrides at the end of the class supply the layout, title, analytics labels and parent
 * navigation hooks that MivorioActivity asks for.
 */
public class Website101104 extends MivorioActivity {

	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so every use of it checks for null first.
	 */
	MenuItem refreshItem;
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION, 
		Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Static, so all instances share one checker; only isParentReachable uses it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * -1 means no theme has been resolved yet, so onCreate resolves it only once.
	 */
	int themeResId = -1;
	private int pendingRequest = -1;
	/**
	 * While false, sms and smsto links go through launchUriIntent and the external branch is
	 * skipped, so plain web links load inside the WebView.
	 */
	private boolean useExternalHandler = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
	 * can still show the spinner.
	 */
	private boolean loadingPage = false;
	private boolean geolocationEnabled = true;
	private boolean zoomEnabled = true;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (themeResId == -1)
			themeResId = ThemeResolver.resolve(this);


		setToolbarTitle(R.string.Website101104_activity_title);
		// The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
		// call getInstance on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and third-party cookies exist only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// zoomEnabled drives all four zoom and viewport settings; the on-screen zoom buttons stay
		// hidden, so only pinch zoom remains.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is first offered to any app that handles its MIME type, then opened as a
		// plain URL, and a toast appears only if both attempts fail.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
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

		String url;
		Intent i = getIntent();
		if (i != null) {
			url = i.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
		} else
			url = "";
		if (url != null && !url.equals("")) {
			webView.loadUrl("file:///android_asset/" + "Website101104" + url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website101104_webview_content));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu may be built after onPageStarted has already fired.
		if (loadingPage) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	protected final void startRefreshAnimation() {
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it, silently ignoring a
	 * missing method or a failed call.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			if (webView != null){
				// currentUrl never holds about:blank, so after the error path blanks the view,
				// refresh reloads the page that failed.
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Let the back key navigate the WebView history first
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		// showNoConnectionDialog reads this flag and shows no dialog while the activity is in the
		// background.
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
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Nulling the field makes the later null checks in menu and state handlers skip the
		// destroyed view.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate restores this state only when the intent carries no navigation extra.
		if (webView != null)
			webView.saveState(outState);
	}

	/**
	 * The last page start that was not about:blank; refresh and Retry reload it, and errors are
	 * matched against it.
	 */
	private String currentUrl;
	private boolean resumed;

	final class PageViewClient extends WebViewClient {

		/**
		 * The last URL loaded or handed to an intent; the about:blank branch uses it to recover.
		 */
		String lastUrl = ""; 

		@Override
		public void onPageFinished(WebView view, String url) {
			loadingPage = false;
			if (refreshItem != null)
				MenuItemCompat.setActionView(refreshItem, null);
			CookieSyncManager.getInstance().sync();

			// Clearing history here means the back key cannot step back onto the pages behind the
			// blank placeholder, so it falls through to the activity.
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Returns true when the link is consumed and the WebView must not load it, false when the
		 * WebView should load it. Branch order matters: app URIs come first, then fixed schemes,
		 * then the external handler, and only then the blank and default cases.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String urlStr = uri.toString();
			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openUri(Website101104.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Tel links are rewritten by UriUtils.toDialUri and open the dialer without
				// placing a call.
				launchActionIntent(Intent.ACTION_DIAL, 
						IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW, 
						IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW, 
						IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW, 
						IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchActionIntent(Intent.ACTION_VIEW, 
						IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (useExternalHandler) {
				Uri externalUri = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = urlStr;
						return false;
					}
					externalUri = IntentFactory.toExternalUri(uri);
					String externalUrl = externalUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrl;
					return true;
				} catch (Exception e) {
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), 
								getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), 
								Toast.LENGTH_SHORT).show();
					} else {
						if (externalUri != null) {
							Toast.makeText(getApplicationContext(), 
									getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), 
									Toast.LENGTH_SHORT).show();
							lastUrl = externalUri.toString();
							return true;
						} else
							Toast.makeText(getApplicationContext(), 
									getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), 
									Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlStr;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(urlStr)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlStr)) {
				boolean pendingAvailable = false;
				Uri prevUri = Uri.parse(lastUrl);
				if (prevUri != null) {
					String prevScheme = prevUri.getScheme();
					pendingAvailable = "mivorio".equals(prevScheme) || 
							"tel".equals(prevScheme) || 
							"mailto".equals(prevScheme) || 
							"geo".equals(prevScheme) || 
							"market".equals(prevScheme) || 
							"vnd.youtube".equals(prevScheme) || 
							"sms".equals(prevScheme) || 
							"smsto".equals(prevScheme);
				}
				if (pendingAvailable)
					handleUrlLoading(view, prevUri);
				else
					view.loadUrl(lastUrl);
				return true;
			} else {
				lastUrl = urlStr;
				return false;
			}
		}

		@Override
		@TargetApi(24) //Android 7.0+
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The newer overload passes the request URI to the same routing as the string
			// overload.
			return handleUrlLoading(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and blocked by returning true.
			if (url == null || url.equals(""))
				lastUrl = url;
			else {
				Uri uri = Uri.parse(url);
				return handleUrlLoading(view, uri);
			}
			return true;
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			// Returning true reports the crash as handled, so the system does not kill the app
			// along with the renderer.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so Retry and refresh still target the real page.
			if (!url.equals("about:blank"))
				currentUrl = url;
			loadingPage = true;
			startRefreshAnimation();
		}

		@Override
		public void onLoadResource(WebView view, String url) {}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			//Handle the lack of internet here
			showNoConnectionDialog(view, failingUrl);
		}

		/**
		 * Only a failure of currentUrl itself counts, so errors in images or scripts do not blank
		 * the page. The view is blanked before the resumed and finishing checks, so a background
		 * failure still clears the page without a dialog.
		 */
		private void showNoConnectionDialog(final WebView view, String failingUrl) {
			//Blank the page and show the no internet dialog

			//Don't show dialog if failing URL is not current URL
			if (currentUrl == null || !currentUrl.equals(failingUrl)) {
				return;
			}
			view.loadUrl("about:blank");
			//Don't show dialog if the activity is not visible(onResume wasn't executed)
			if (!resumed) {
				return;
			}
			//Don't show dialog if the activity is finishing or was finished
			if (isFinishing())
				return;
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website101104.this);
			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Retry reloads the stored currentUrl, not the blank page now shown.
					if (currentUrl != null)
						view.loadUrl(currentUrl);
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}

		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			//Handle the lack of internet here
			error.getErrorCode();
			// This overload also fires for subresources; the URL match in showNoConnectionDialog
			// filters them out.
			showNoConnectionDialog(view, request.getUrl().toString());
		}

		/**
		 * lastUrl is recorded before the launch, so the about:blank branch can repeat it. Any
		 * launch failure shows a toast and returns false; the callers ignore the return value.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		/**
		 * A toastResource of 0 suppresses the failure toast.
		 */
		private boolean launchActionIntent(String action, Uri uri, int toastResource) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (toastResource != 0)
					Toast.makeText(getApplicationContext(), toastResource, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
	}

	/**
	 * Hold the pending location prompt between the request and onRequestPermissionsResult, which
	 * clears both.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Both fine and coarse permission must already be held to allow access at once; retain
			// is false, so the WebView asks again next time.
			if (geolocationEnabled) {
				// Do we have the location permissions
				if (ContextCompat.checkSelfPermission(Website101104.this, Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Website101104.this, Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Stored before any dialog or request, because the answer arrives later in
					// onRequestPermissionsResult or in the dialog listeners.
					geoCallback = callback;
					geoOrigin = origin;

					// Should we give the user rationale?
					if (ActivityCompat.shouldShowRequestPermissionRationale(
							Website101104.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(
									Website101104.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Request code 1 must match the case handled in
									// onRequestPermissionsResult.
									ActivityCompat.requestPermissions(Website101104.this, locationPermissions, 
											1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Disallow access
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Website101104.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(new 
								DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the rationale dialog denies access, just like the
								// negative button.
								geoCallback.invoke(geoOrigin, false, false);
							}
						})
						.create()
						.show();
					} else {
						// No rationale needed, request the permissions directly
						ActivityCompat.requestPermissions(Website101104.this, locationPermissions, 
								1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of parent activity classes, read from a resource array.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isParentReachable() {
		// Delegates to the shared static checker with a fixed "material" argument.
		return parentChecker.isReachable(this,
				"material");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, 
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			// Access is granted only if every result is granted; an empty result array, such as
			// from an interrupted request, counts as denied. With no pending callback, the case
			// falls through to the superclass.
			if (geoCallback != null && geoOrigin != null) {
				boolean granted = false;
				if (grantResults.length > 0) {
					granted = true;
					for (int grantResult : grantResults) {
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							granted = false;
							break;
						}
					}
				}
				geoCallback.invoke(geoOrigin, granted, false);
				geoCallback = null;
				geoOrigin = null;
				break;
			}
			// fall through
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void setContentView() {
		// The layout must contain R.id.webView1, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website101104_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// A fixed label that groups this screen under "Website" in analytics.
		return "Website";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}
}
