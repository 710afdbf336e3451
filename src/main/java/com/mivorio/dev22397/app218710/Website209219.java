/*
 * Hosts a single WebView screen that loads a bundled asset page named by an intent extra, a saved
 * state, or a configured start page, and sorts link clicks by URI scheme into in-view loads or
 * hand-offs to other apps. The Chrome client sets storage quotas and answers page location
 * requests, parking the page's callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult gets request code 1. The view client keeps currentUrl and lastUrl,
 * drives the refresh spinner through loadingPage and refreshItem, and swaps a failed current page
 * for about:blank with a retry dialog. Lifecycle methods pause and resume the WebView and cookie
 * syncing, and save its state.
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
import java.lang.reflect.Method;

public class Website209219 extends MivorioActivity {
	/**
	 * Requested together under request code 1; onRequestPermissionsResult allows location only if
	 * every returned result is granted.
	 */
	private static String[] LOCATION_PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
	};
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about "material".
	 */
	private static ParentChecker materialChecker = new ParentChecker();
	
	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 means not yet resolved; onCreate resolves it only while it still holds -1.
	 */
	int themeId = -1;
	
	/**
	 * Last page that started loading other than about:blank; refresh and the connection-error
	 * retry reload it, and showConnectionError reacts only to failures of this URL.
	 */
	private String currentUrl;
	/**
	 * True from onResume to onPause; showConnectionError raises its dialog only while this is set.
	 */
	private boolean resumed;
	private int pendingCode = -1;
	/**
	 * When true, sms and smsto links skip their own branch in handleUrl and reach the
	 * external-link branch, and non-web links are opened outside the WebView.
	 */
	private boolean openExternalLinks = false;
	private boolean loadingPage = false;
	/**
	 * With this false, onCreate leaves WebView geolocation off and
	 * onGeolocationPermissionsShowPrompt denies every origin at once.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	
	/**
	 * Set while a system permission request or the rationale dialog is outstanding;
	 * onRequestPermissionsResult answers it and then clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	final class WebChromeClientHandler extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(
			String url, 
			String databaseIdentifier, 
			long currentQuota, 
			long estimatedSize,
			long totalUsedQuota, 
			WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the page's estimate, so an estimate of 5,000,000 bytes gives a
			// 10,000,000-byte quota; the current and total usage figures are ignored.
			long size = (estimatedSize * 2);
			quotaUpdater.updateQuota(size);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(
				final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if ((ContextCompat.checkSelfPermission(Website209219.this, 
						android.Manifest.permission.ACCESS_FINE_LOCATION) 
						== PackageManager.PERMISSION_GRANTED)
						&& (ContextCompat.checkSelfPermission(Website209219.this, 
						android.Manifest.permission.ACCESS_COARSE_LOCATION) 
						== PackageManager.PERMISSION_GRANTED)) {
					// Both location permissions are already held, so the origin is allowed without
					// asking; the false argument means the choice is not remembered.
					callback.invoke(origin, true, false);
				} else {
					// Stored so the permission result handler or the dialog buttons can answer the
					// page later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					
					boolean showInfo = 
							ActivityCompat.shouldShowRequestPermissionRationale(
							Website209219.this, 
							android.Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(
							Website209219.this, 
							android.Manifest.permission.ACCESS_COARSE_LOCATION);
					
					// When no rationale is called for, the system request goes out directly;
					// otherwise the dialog explains first, and only its OK button leads to the
					// request.
					if (!showInfo) {
						ActivityCompat.requestPermissions(Website209219.this, 
								LOCATION_PERMISSIONS, 1);
					} else {
						String message = getString(
								R.string.location_permission_request);
						
						DialogInterface.OnClickListener onClickListener = 
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, 
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Website209219.this, 
											LOCATION_PERMISSIONS, 1);
									break;
									
								case DialogInterface.BUTTON_NEGATIVE:
									// Cancel denies the page without asking the system for
									// permissions.
									pendingGeoCallback.invoke(pendingGeoOrigin, 
											false, false);
									break;
								}
							}
						};
						
						DialogInterface.OnCancelListener onCancelListener =
								new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, 
										false, false);
							}
						};
						
						android.support.v7.app.AlertDialog.Builder dialogBuilder = 
								new android.support.v7.app.AlertDialog.Builder(Website209219.this);
						dialogBuilder.setMessage(message);
						dialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);
						dialogBuilder.setNegativeButton(android.R.string.cancel, onClickListener);
						// Dismissing the dialog without a button, by Back or an outside touch,
						// denies the page the same way Cancel does.
						dialogBuilder.setOnCancelListener(onCancelListener);
						android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
						
						dialog.show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	final class WebViewClientHandler extends WebViewClient {
		/**
		 * Last URI handed off or allowed to load; the about:blank branch of handleUrl replays it.
		 */
		String lastUrl = "";

		@Override
		public WebResourceResponse shouldInterceptRequest(
				WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			loadingPage = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			// Writes cookies to storage once each page finishes.
			CookieSyncManager.getInstance().sync();

			// Any finished blank page, such as the one loaded after a connection error, clears
			// history, so canGoBack turns false and Back in onKeyDown leaves the screen.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps currentUrl on the real page, so refresh and retry reload
			// that page and not the placeholder.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loadingPage = true;
			refreshMenuIcon();
		}

		/**
		 * Records the URI in lastUrl even if the launch fails; on failure it shows the given
		 * message unless errMessageId is 0, and it returns false.
		 */
		private boolean launchActionForUri(String action, Uri uri,
				int errMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (Exception ex) {
				if (errMessageId != 0)
					Toast.makeText(getApplicationContext(), errMessageId,
							Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		/**
		 * Works like launchActionForUri, but IntentHelper builds the intent from the URI and
		 * scheme, and a failure always shows the no-app message.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(),
					R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}
		
		/**
		 * Returns true when the WebView must not load the URI itself. Checks run in order: app
		 * URIs, tel, sms or smsto (only when openExternalLinks is false), mailto, geo, market,
		 * vnd.youtube, the external-link branch, the webkit asset URL, about:blank, and finally a
		 * normal in-view load. Because of this order, with openExternalLinks true an sms link
		 * reaches the external branch.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlStr = uri.toString();
			
			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openUri(Website209219.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The launch result is ignored; the link is consumed whether or not an app opened
				// it.
				launchActionForUri(
						Intent.ACTION_DIAL, 
						IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432),
						R.string.dialer_not_available);
				return true;
			} else if ((!openExternalLinks) && 
						("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentForUri(IntentFactory.buildUri(uri, 5432), 
						scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchActionForUri(Intent.ACTION_VIEW, 
						IntentFactory.buildUri(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchActionForUri(Intent.ACTION_VIEW, 
						IntentFactory.buildUri(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchActionForUri(Intent.ACTION_VIEW, 
						IntentFactory.buildUri(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchActionForUri(Intent.ACTION_VIEW, 
						IntentFactory.buildUri(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternalLinks) {
				Uri browserUri = null;
				try {
					// Such links stay inside the WebView
					if (UriUtils.isWebUri(uri)) {
						lastUrl = urlStr;
						return false;
					}
					// A failure converting the URI, or any exception from openUrl other than
					// ActivityNotFoundException, falls to the outer catch.
					browserUri = IntentFactory.toExternalUri(uri);
					urlStr = browserUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), urlStr);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(),
							R.string.no_app_found_to_open_url,
							Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlStr;
					return true;
				} catch (Exception ex) {
					// The message depends on how far handling got: a web URI is formatted for
					// display, a converted URI is shown if conversion succeeded, and otherwise the
					// original URI is shown.
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
								Toast.LENGTH_SHORT).show();
					} else if (browserUri != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriUtils.toDisplayString(browserUri)),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriUtils.toDisplayString(uri)),
								Toast.LENGTH_SHORT).show();
					}
				}
				lastUrl = urlStr;
				return true;
			} else if ("file:///android_asset/webkit/".equals(urlStr)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlStr)) {
				// A blank-page navigation replays lastUrl: if its scheme is one of those listed,
				// it goes through handleUrl again, so after a tel: hand-off the dialer is asked
				// for once more; otherwise lastUrl is loaded in the WebView.
				boolean canProcess = false;
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					canProcess = "mivorio".equals(lastScheme)
							|| "tel".equals(lastScheme)
							|| "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme)
							|| "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme)
							|| "smsto".equals(lastScheme);
				}
				if (canProcess) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				
				return true;
			} else {
				lastUrl = urlStr;
				return false;
			}
		}

		/**
		 * Newer devices use this overload, which supplies a parsed Uri; both overloads end in
		 * handleUrl.
		 */
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view,
				WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked, and lastUrl records it as given.
			if ((url != null) && (!url.equals(""))) {
				Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			} else {
				lastUrl = url;
				return true;
			}
		}

		private void showConnectionError(final WebView view, 
				String failingUrl) {
			// Only a failure of the page in currentUrl reacts, so failed subresources with other
			// URLs show nothing; the page is replaced with about:blank, and the dialog appears
			// only while the screen is resumed and not finishing.
			if ((currentUrl != null) && (currentUrl.equals(failingUrl))) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
							Website209219.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog, int which) {
							if (currentUrl != null) {
								// Retry reloads currentUrl, which onPageStarted never overwrote
								// with the blank page.
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					
					builder.create().show();
				}
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// The older error callback; both overloads hand the failing URL to
			// showConnectionError.
			showConnectionError(view, failingUrl);
		}
		
		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, 
				WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			Uri requestUri = request.getUrl();
			// Passes the request URL, so a failed subresource does not match currentUrl and stays
			// silent.
			showConnectionError(view, requestUri.toString());
		}

		@TargetApi(26)
		@Override
		public boolean onRenderProcessGone(WebView view, 
				RenderProcessGoneDetail detail) {
			// Returning true reports the crash as handled; the view is destroyed and nulled, and
			// the other methods here check webView for null before using it.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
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
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website209219_activity_title);
	}
	
	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the "material" parent can be reached from this screen.
		return materialChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Calls a public no-argument WebView method by name through reflection; if the method is
	 * missing or the call throws, nothing happens. onPause and onResume use it for the same-named
	 * WebView methods.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// ignore
			} catch (IllegalAccessException e) {
				// ignore
			} catch (InvocationTargetException e) {
				// ignore
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Website209219_activity_title);
		
		// Created before the clients are set, since onPageFinished, onPause and onResume call
		// CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new WebChromeClientHandler());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebViewClientHandler());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Sets the database path to the app's databases folder, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName()
				+ "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies are set only on API 21 and above.
		if (Build.VERSION.SDK_INT >= 21) {
				webView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(
					webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			//noinspection deprecation
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled drives these zoom and viewport settings; the on-screen zoom buttons stay
		// hidden even when pinch zoom is on.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download opens in an app that handles its URL and MIME type; failing that, the URL
		// goes to IntentHelper.openUrl, and if that finds no app a toast is shown.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, String userAgent, 
					String contentDisposition, String mimeType, long 
					contentLength) {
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
		
		String navPage = "";
		Intent i = getIntent();
		if (i != null) {
			navPage = i.getStringExtra(
					"com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
		}
		if ((navPage != null) && (!navPage.equals(""))) {
			String navigationUrl = "file:///android_asset/Website209219"
					+ navPage;
			webView.loadUrl(navigationUrl);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				String startPage = getString(R.string.Website209219_webview_content);
				webView.loadUrl(startPage);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
        // The menu can be built after a page has started loading; the spinner is shown now so it
        // matches loadingPage.
        refreshItem = menu.findItem(R.id.refresh);
        if (loadingPage) {
        	refreshMenuIcon();
        }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

	@Override
	public void onDestroy() {
		// Nulled after destroy so later null checks skip the destroyed view.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves through page history first and leaves the screen only when none is left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && (webView.canGoBack())) {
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
				// Loading currentUrl, not reload, brings back the failed page when a blank error
				// page is showing.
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
		// Pauses the WebView, stops cookie syncing, and clears resumed so connection dialogs are
		// held back while paused.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, 
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// With no page waiting on location, code 1 goes to the superclass like any other code.
			if (pendingGeoCallback != null && pendingGeoOrigin != null) {
				boolean allowPermission = false;
				// An empty result array denies the page; otherwise one denial is enough, so
				// [GRANTED, DENIED] gives false.
				if (grantResults.length > 0) {
					allowPermission = true;
					
					for (int grantResult : grantResults) {
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							allowPermission = false;
							break;
						}
					}
				}
				
				pendingGeoCallback.invoke(pendingGeoOrigin, 
						allowPermission, false);						
				
				// Cleared so a later result for code 1 cannot answer the same page twice.
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
			} else {
				super.onRequestPermissionsResult(requestCode, permissions, 
						grantResults);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, 
					grantResults);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resumes the WebView and cookie syncing and sets resumed, re-enabling connection dialogs.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate restores this state only when no NAVIGATION_PAGE extra is present.
		if (webView != null)
			webView.saveState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Shows the progress layout as the refresh item's action view; onPageFinished removes it, and
	 * nothing happens before the menu exists.
	 */
	protected final void refreshMenuIcon() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	protected void setContentView() {
		// Inflates the layout that holds the webView1 view looked up in onCreate.
		setContentView(R.layout.webview_main);
	}
}
