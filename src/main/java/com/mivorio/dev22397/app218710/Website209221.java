/*
 * Hosts a WebView that shows a web page or bundled asset page, sends non-web links to other apps,
 * and turns main-page load failures into a blank page with a retry dialog. onCreate configures the
 * WebView and installs AppWebViewClient and AppWebChromeClient, which share activity state:
 * lastUrl, loadingPage, resumed, refreshItem and the pending geolocation callback. A geolocation
 * prompt is parked in pendingLocationCallback and pendingLocationOrigin until a permission result
 * with request code 1, or a rationale-dialog answer, settles it. Pause and resume are forwarded to
 * the WebView by reflection and also stop and start cookie syncing.
 */
package com.mivorio.dev22397.app218710;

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

public class Website209221 extends MivorioActivity {
    /**
     * -1 means no theme has been resolved yet; onCreate resolves it only in that case.
     */
    int themeId = -1;
	/**
	 * The last page that started loading, never about:blank, so refresh and Retry return to the
	 * real page after an error blanked the view.
	 */
	private String lastUrl;
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, so every use checks it first.
	 */
	MenuItem refreshItem;
	private int pendingRequest = -1;
	/**
	 * When true, web URLs still load in the WebView, while other schemes are converted and handed
	 * to other apps; sms and smsto links then skip their own branch and take that path.
	 */
	private boolean openExternally = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to show the
	 * spinner when the menu is built during a load.
	 */
	private boolean loadingPage = false;
	private boolean geolocationEnabled = true;
	private boolean zoomEnabled = true;
	/**
	 * True only between onResume and onPause; the connection-error dialog is shown only while it
	 * is true.
	 */
	private boolean resumed;

	/**
	 * Calls a public no-argument WebView method by name through reflection, ignoring lookup and
	 * invocation failures; it does nothing while webView is null, as after destroy or a lost
	 * render process.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (this.webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}


	/**
	 * Decides for each navigation whether the WebView loads it (false) or the app handles it
	 * (true). currentUrl keeps the last URL routed here and is replayed when about:blank is
	 * loaded.
	 */
	final class AppWebViewClient extends WebViewClient {
		String currentUrl = "";

		private AppWebViewClient() {
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest) {
			return handleUrl(view, webResourceRequest.getUrl());
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and consumed, so the WebView loads nothing.
			if ((url != null) && (!url.equals(""))) {
				return handleUrl(view, Uri.parse(url));
			} else {
				currentUrl = url;
				return true;
			}
		}

		/**
		 * Branch order matters: app URIs, tel, sms and smsto when not in external mode, mailto,
		 * geo, market and vnd.youtube are tried first, then external mode, the asset root,
		 * about:blank, and finally the WebView itself. For example, "mailto:a@b" opens with
		 * ACTION_VIEW and returns true, while an https URL with openExternally false is recorded
		 * and returns false.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlAsString = uri.toString();
			int knownSchemeCount;

			if (UriUtils.isAppUri(uri)) {
				// The URI is consumed even when no app opens it; the user only gets a toast.
				if (!IntentHelper.openUri(Website209221.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
				}
				currentUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in rather than placing a
				// call.
				launchIntent(Intent.ACTION_DIAL,
						IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432),
						R.string.dialer_not_available);
				return true;
			} else if ((!openExternally) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
				// The result is ignored; the link counts as handled either way.
				openUriExternally(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternally) {
				// Declared outside the try so the catch can tell whether the conversion had
				// already succeeded.
				Uri resolved = null;
				String resolvedAsString = null;
				try {
					// Web URIs stay in the WebView even in external mode.
					if (UriUtils.isWebUri(uri)) {
						currentUrl = urlAsString;
						return false;
					}
					resolved = IntentFactory.toExternalUri(uri);
					resolvedAsString = resolved.toString();

					try {
						IntentHelper.openUrl(view.getContext(), resolvedAsString);
					} catch (ActivityNotFoundException exc) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					currentUrl = resolvedAsString;
					return true;
				} catch (Exception exc) {
					String message = "";
					if (UriUtils.isWebUri(uri)) {
						message = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
					} else if (resolved != null) {
						message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(resolved));
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						currentUrl = resolvedAsString;
						return true;
					} else {
						message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
					}
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					currentUrl = urlAsString;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(urlAsString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlAsString)) {
				knownSchemeCount = 0;
				// The WebView was sent to about:blank, so the last recorded URL is replayed. It is
				// re-dispatched through handleUrl when its scheme is one this method hands to
				// another app; otherwise it is loaded into the WebView again. knownSchemeCount only
				// acts as a flag and never goes above 1.
				Uri lastUri = Uri.parse(currentUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("mivorio".equals(lastScheme)) {
						knownSchemeCount++;
					} else if ("tel".equals(lastScheme)) {
						knownSchemeCount++;
					} else if ("mailto".equals(lastScheme)) {
						knownSchemeCount++;
					} else if ("geo".equals(lastScheme)) {
						knownSchemeCount++;
					} else if ("market".equals(lastScheme)) {
						knownSchemeCount++;
					} else if ("vnd.youtube".equals(lastScheme)) {
						knownSchemeCount++;
					} else if ("sms".equals(lastScheme)) {
						knownSchemeCount++;
					} else if ("smsto".equals(lastScheme)) {
						knownSchemeCount++;
					}
				}
				// Without this split, a blank page reached after an external link would load that
				// link's scheme into the WebView instead of passing it to an app again.
				if (knownSchemeCount > 0) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(currentUrl);
				}
				return true;
			} else {
				currentUrl = urlAsString;
				return false;
			}
		}


		/**
		 * currentUrl is set before the attempt, so an about:blank replay reaches this URI even if
		 * launching failed. Any exception ends in a toast and false.
		 */
		private boolean openUriExternally(Uri uri, String scheme) {
			currentUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
			}
			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			return false;
		}

		/**
		 * Same recording rule as openUriExternally; an alertResourceId of 0 suppresses the failure
		 * toast.
		 */
		private boolean launchIntent(String action, Uri uri, int alertResourceId) {
			currentUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
			}
			if (alertResourceId != 0) {
				Toast.makeText(getApplicationContext(), alertResourceId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}


		/**
		 * Swaps the spinner back to the plain refresh item and flushes cookies. Once the blank
		 * error page has loaded, the back/forward list is cleared, so Back cannot step to it.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			loadingPage = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so lastUrl keeps pointing at the page that failed.
			if (!url.equals("about:blank")) {
				lastUrl = url;
			}
			loadingPage = true;
			refreshMenuItem();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error callbacks end in showConnectionError with the failing URL.
			showConnectionError(view, failingUrl);
		}

		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
			webResourceError.getErrorCode();
			showConnectionError(view, webResourceRequest.getUrl().toString());
		}


		/**
		 * Reacts only when the failing URL is lastUrl, the main page being loaded; failures of
		 * other resources with different URLs are ignored. The page is replaced with about:blank,
		 * and the dialog is built only when the activity is resumed and not finishing.
		 */
		private void showConnectionError(final WebView view, final String url) {
			if ((lastUrl != null) && (lastUrl.equals(url))) {
				view.loadUrl("about:blank");
				if (resumed) {
					if (!isFinishing()) {
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website209221.this);
						builder.setTitle("No Internet connection");
						builder.setMessage("Please check your connection and try again.");
						builder.setPositiveButton("Retry",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										// lastUrl still names the failed page, because
										// onPageStarted skipped the blank one.
										if (lastUrl != null) view.loadUrl(lastUrl);
									}
								}
						);
						builder.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										dialog.dismiss();
									}
								}
						);
						builder.create().show();
					}
				}
			}
		}


		/**
		 * Returning true keeps the app running after the renderer dies; webView becomes null, so
		 * the null checks elsewhere in the activity then skip all WebView work.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
	}


	final class AppWebChromeClient extends WebChromeClient {
		private AppWebChromeClient() {
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
											long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 5 MB gets a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2L);
		}

		/**
		 * When geolocation is disabled, the origin is denied. When both location permissions are
		 * held, it is allowed without being remembered. Otherwise the callback is parked and
		 * permissions are requested, first through a rationale dialog if the system asks for one;
		 * OK requests them, while Cancel or dismissing the dialog denies.
		 */
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if ((ContextCompat.checkSelfPermission(Website209221.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Website209221.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {
					// Stored before asking so the dialog listeners and onRequestPermissionsResult
					// can answer; a newer prompt overwrites one that was never answered.
					pendingLocationCallback = callback;
					pendingLocationOrigin = origin;

					if ((ActivityCompat.shouldShowRequestPermissionRationale(Website209221.this, "android.permission.ACCESS_FINE_LOCATION")) || (ActivityCompat.shouldShowRequestPermissionRationale(Website209221.this, "android.permission.ACCESS_COARSE_LOCATION"))) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website209221.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Website209221.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
					} else {
						ActivityCompat.requestPermissions(Website209221.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}


	/**
	 * Filled while a location prompt waits for an answer; only onRequestPermissionsResult clears
	 * it.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;
	/**
	 * Same two permissions the prompt checks; requested with code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Website209221_activity_title);
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (this.themeId == -1) {
            this.themeId = ThemeResolver.resolve(this);
        }

		setToolbarTitle(R.string.Website209221_activity_title);

		// Must exist before getInstance is used by onPageFinished, onPause and onResume.
		CookieSyncManager.createInstance(this);
		this.webView = ((WebView) findViewById(R.id.webView1));
		this.webView.setWebChromeClient(new AppWebChromeClient());
		// geolocationEnabled gates both this setting and how AppWebChromeClient answers prompts.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookies are set only on API 21 and above.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled drives pinch zoom, overview mode and the wide viewport together; the
		// on-screen zoom buttons stay hidden in every case.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are offered to an app that can view the URL with its MIME type. If none
		// exists, the URL goes to IntentHelper.openUrl, and if that also throws
		// ActivityNotFoundException, a toast is shown.
		this.webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					Website209221.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(Website209221.this.webView.getContext(), url);
					} catch (ActivityNotFoundException noBrowser) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String webPage = "";
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			webPage = startingIntent.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
		}
		if ((webPage != null) && (!webPage.equals(""))) {
			String url = "file:///android_asset/Website209221" + webPage;
			this.webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			this.webView.restoreState(savedInstanceState);
		} else {
			this.webView.loadUrl(this.getString(R.string.Website209221_webview_content));
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// A load that began before the menu existed gets its spinner now.
		if (loadingPage) {
			refreshMenuItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}


	public void onStart() {
		super.onStart();
	}

	public void onDestroy() {
		// The WebView is destroyed before the base class tears down the activity.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onStop() {
		super.onStop();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// WebView history is walked first, and only an empty history leaves the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && (this.webView.canGoBack())) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				// Loading lastUrl instead of calling reload returns from the blank error page to
				// the failed page; reload is used only when no page has been recorded.
				if (this.webView != null) {
					if (this.lastUrl != null) {
						this.webView.loadUrl(this.lastUrl);
					} else {
						this.webView.reload();
					}
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Pauses the WebView and cookie syncing, and clears resumed so later load errors show no
	 * dialog.
	 */
	public void onPause() {
		super.onPause();

		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only code 1 with a parked prompt is handled here; everything else goes to the base
		// class. Clearing the pending fields afterwards makes a later result with the same code
		// fall through.
		if ((requestCode == 1) && (pendingLocationCallback != null) && (pendingLocationOrigin != null)) {
			boolean allowed = false;
			// An empty result array, as from an interrupted request, counts as denied. Any entry
			// other than PERMISSION_GRANTED also denies.
			if (grantResults.length > 0) {
				allowed = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			}
			pendingLocationCallback.invoke(pendingLocationOrigin, allowed, false);
			pendingLocationCallback = null;
			pendingLocationOrigin = null;
			return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void onResume() {
		super.onResume();

		// Mirrors onPause: the WebView resumes, cookie syncing restarts and dialogs may be shown
		// again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.webView != null) {
			// Writes into the bundle that onCreate restores from when no page extra is given.
			this.webView.saveState(outState);
		}
	}

	protected void refreshMenuItem() {
		if (this.refreshItem != null) {
            // Replaces the refresh icon with a progress view until onPageFinished removes it.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
		}
	}

	protected void setContentView() {
		// The layout must provide R.id.webView1, which onCreate looks up and casts to WebView.
		setContentView(R.layout.webview_main);
	}


	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		// Delegates to the shared static ParentChecker with "material".
		return activityHelper.isReachable(this, "material");
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
}
