/*
 * Hosts a WebView screen that loads a bundled asset page, restores saved state, or loads a default
 * address from a string resource. Navigation requests pass through PageClient.handleUrl: special
 * schemes are handed to other apps through intents, and ordinary web URLs are left for the WebView
 * to load. PageClient and the activity share currentUrl, resumed and pageLoading. These fields
 * drive the offline dialog, the Retry and refresh actions, and the refresh spinner. ChromeClient
 * and onRequestPermissionsResult share pendingGeoCallback and pendingGeoOrigin, so a location
 * prompt can be answered after the runtime permission request returns with request code 1.
 */
package com.mivorio.dev22397.app218710;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import java.lang.reflect.Method;

public class Website151964 extends MivorioActivity
{
	/**
	 * -1 marks the theme as not yet resolved, and onCreate resolves it only in that case.
	 */
	int themeId = -1;
	private static ParentChecker helper = new ParentChecker();
	WebView webView;
	MenuItem refreshItem;
	private int pendingIndex = -1;
	
	private boolean handleExternally = false;
	/**
	 * Last non-blank URL whose load started. The Retry button and the refresh menu item use it to
	 * reload a page that failed.
	 */
	private String currentUrl;
	/**
	 * Set true in onResume and false in onPause, so the offline dialog is only shown while the
	 * activity is in the foreground.
	 */
	private boolean resumed;
	final class ChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Asks for twice the size the page estimates it needs, so an estimate of 5 MB yields a
			// 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// When geolocation is disabled, the origin is denied at once in the else branch.
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website151964.this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Website151964.this,
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Both permissions are already held, so the origin is allowed; the false third
					// argument means the WebView does not remember the decision.
					callback.invoke(origin, true, false);
				}
				else {
					// The callback and origin are stored so that onRequestPermissionsResult, or
					// the dialog below, can answer the page later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Website151964.this,
						Manifest.permission.ACCESS_FINE_LOCATION) &&
						!ActivityCompat.shouldShowRequestPermissionRationale(Website151964.this,
							Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Request code 1 must match the case handled in
						// onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Website151964.this,
							locationPermissions, 1);
					}
					else {
						// The system says a rationale should be shown, so a dialog explains the
						// request first. Cancel or dismissing the dialog denies the origin, and OK
						// starts the permission request.
						String msg = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website151964.this,
											locationPermissions,
											1);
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
						new android.support.v7.app.AlertDialog.Builder(Website151964.this)
							.setMessage(msg)
							.setPositiveButton(android.R.string.ok, buttonListener)
							.setNegativeButton(android.R.string.cancel, buttonListener)
							.setOnCancelListener(cancelListener)
							.create()
							.show();
					}
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
	}
	
	// Invokes a no-argument WebView method by name, ignoring any failure.
	private void callWebViewMethod(String methodName) {
		// Does nothing after the WebView has been destroyed and set to null, as
		// onRenderProcessGone and onDestroy do.
		if (webView != null) {
			try {
				// Looks up a public no-argument method by name through reflection and calls it on
				// the WebView, so no compile-time reference to that method is needed.
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			}
			catch (NoSuchMethodException e) {
				// ignore
			}
			catch (IllegalAccessException e) {
				// ignore
			}
			catch (InvocationTargetException e) {
				// ignore
			}
		}
	}

	final class PageClient extends WebViewClient
	{
		/**
		 * The URL this client handled most recently. The about:blank branch of handleUrl uses it
		 * to find the page to return to.
		 */
		String lastUrl = "";
		
		/**
		 * Records the URI as lastUrl before launching, then starts an activity for the action. On
		 * any failure it shows errorMessageId unless that is 0, and returns false.
		 */
		private boolean launchAction(String action, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			}
			catch (Exception e) {
				if (errorMessageId != 0)
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}
		
		/**
		 * Works like launchAction, but IntentHelper builds the intent from the URI and scheme, and
		 * a failure always shows the no-app message.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}
		
		private void showOfflineDialog(WebView view, final String failingUrl) {
			// Only reacts when the failing URL is the main page tracked in currentUrl, so errors
			// for other resources on the page do not blank the screen.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				// Replaces the broken page with a blank one. onPageStarted skips about:blank, so
				// currentUrl still holds the failed address for Retry.
				view.loadUrl("about:blank");
				// A dialog cannot be shown while the activity is paused or finishing, so the page
				// is blanked without one.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website151964.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					};
					builder.setPositiveButton("Retry", retryListener);
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							dialogInterface.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Callback used on older API levels; it routes to the same offline handling as the
			// request-based overload.
			showOfflineDialog(view, failingUrl);
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError e) {
			int errorCode = e.getErrorCode();
			showOfflineDialog(view, request.getUrl().toString());
		}
		
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroys and drops the WebView after its renderer process ends. Returning true tells
			// the system the app has handled this and should not be killed.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
		
		/**
		 * Decides whether a navigation stays in the WebView: false lets the WebView load the URI,
		 * true means it was handled here. Checks run in order: app URIs first, then tel, sms and
		 * smsto, mailto, geo, market and vnd.youtube, then external handling, and finally the
		 * asset and about:blank cases.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			// App URIs are opened through IntentHelper. If that fails, a toast names the URI, and
			// the WebView still does not load it.
			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openUri(Website151964.this, uri)) {
					Context appContext = getApplicationContext();
					Toast.makeText(appContext, getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			if ("tel".equals(scheme)) {
				Uri dial = UriUtils.toDialUri(uri);
				launchAction(Intent.ACTION_DIAL, IntentFactory.buildUri(dial, 0x1538), R.string.dialer_not_available);
				return true;
			}
			// sms and smsto are dispatched here only when external handling is off. With it on,
			// they fall through to the external branch below.
			if (!handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentForUri(IntentFactory.buildUri(uri, 0x1538), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 0x152A), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 0x152A), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 0x1538), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 0x1507), R.string.no_app_found_to_open_url);
				return true;
			}
			if (handleExternally) {
				String newUrl = null;
				Uri externalUri = null;
				try {
					// Web URIs still load in the WebView; every other URI is converted by
					// IntentFactory and opened outside the WebView.
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}
					else {
						externalUri = IntentFactory.toExternalUri(uri);
						newUrl = externalUri.toString();
					}
					try {
						Context viewContext = view.getContext();
						IntentHelper.openUrl(viewContext, newUrl);
					}
					catch (ActivityNotFoundException e) {
						Context appContext = getApplicationContext();
						Toast.makeText(appContext, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					
					lastUrl = newUrl;
					return true;
				}
				catch (Exception e) {
					Context appContext = getApplicationContext();
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(appContext, getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					}
					else if (externalUri != null) {
						Toast.makeText(appContext, getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = newUrl;
						return true;
					}
					else {
						Toast.makeText(appContext, getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
				}
				return true;
			}
			
			// The bundled webkit asset folder always loads inside the WebView.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url)) {
				uri = Uri.parse(lastUrl);
				boolean handled = false;
				if (uri != null) {
					String otherScheme = uri.getScheme();
					handled = "mivorio".equals(otherScheme) || "tel".equals(otherScheme) || "mailto".equals(otherScheme) || "geo".equals(otherScheme) || "market".equals(otherScheme) || "vnd.youtube".equals(otherScheme) || "sms".equals(otherScheme) || "smsto".equals(otherScheme);
				}
				if (handled) {
					handleUrl(view, uri);
				}
				else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			lastUrl = url;
			return false;
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked by returning true and is recorded as lastUrl.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is left out so that the error placeholder does not overwrite the address
			// that failed.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			// pageLoading lets onCreateOptionsMenu show the spinner if the menu is created while a
			// page is still loading.
			pageLoading = true;
			startRefreshing();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				// Clearing the action view puts the plain refresh icon back in place of the
				// progress layout.
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			// Writes the cookies from this page load to storage.
			CookieSyncManager.getInstance().sync();
			
			if (url.equals("about:blank")) {
				// Clears the back stack after the blank error placeholder loads, so the back key
				// cannot step onto it; earlier history is dropped as well.
				view.clearHistory();
			}
		}
	}
	
	/**
	 * Shows the progress layout on the refresh item. Before the menu exists, refreshItem is null
	 * and nothing happens.
	 */
	protected final void startRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}
	
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}
	
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 0x01: {
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					// Access is granted only if at least one result came back and every result is
					// PERMISSION_GRANTED. An empty array, as when the request is interrupted, or a
					// result of GRANTED then DENIED both deny the origin.
					boolean granted = grantResults.length > 0;
					for (int grantResult : grantResults) {
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							granted = false;
							break;
						}
					}
					pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
					// Clearing the pending pair makes sure the WebView callback is answered at
					// most once per prompt.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
				// No location prompt is waiting, so the result is passed to the base activity.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}
		
		setToolbarTitle(R.string.Website151964_activity_title);
		// The CookieSyncManager instance has to exist before onResume, onPause and onPageFinished
		// call getInstance on it.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are kept in this app's private databases directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop on, secure pages may load some insecure content, and third-party
			// cookies are accepted.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// The single zoomEnabled flag controls pinch zoom, overview mode and wide viewport. The
		// on-screen zoom buttons stay hidden in every case.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// A download is first offered to any app that can view its URL and MIME type. If
				// none exists, the URL is opened through IntentHelper, and if that also fails, a
				// toast is shown.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				}
				catch (android.content.ActivityNotFoundException ex) {
					Context viewContext = webView.getContext();
					try {
						IntentHelper.openUrl(viewContext, url);
					}
					catch (ActivityNotFoundException noBrowser) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		String page = "";
		Intent intent = getIntent();
		if (intent != null) {
			// The page named in this extra wins over saved state. A saved WebView state is only
			// restored when no page is requested.
			page = intent.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
		}
		if (page != null && !page.equals("")) {
			StringBuilder sb = new StringBuilder("file:///android_asset/Website151964");
			sb.append(page);
			page = sb.toString();
			webView.loadUrl(page);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else
			webView.loadUrl(getString(R.string.Website151964_webview_content));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		// Stored so that the page callbacks and startRefreshing can swap the item between its icon
		// and the progress layout.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// After a load error the WebView shows about:blank, so reload() would only
					// reload the placeholder. Loading currentUrl retries the page that failed.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					}
					else {
						webView.reload();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website151964_activity_title);
	}
	
	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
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
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first and only reaches the activity once there is
		// nothing left to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saved WebView history is what onCreate restores when it is not given a page extra.
			webView.saveState(outState);
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pauses WebView processing and cookie syncing while the activity is in the background.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	@Override
	public void onDestroy() {
		if (webView != null) {
			// The WebView is destroyed before the base class tears down the activity, and the
			// field is set to null so that callWebViewMethod and the other null checks skip it.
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
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
}
