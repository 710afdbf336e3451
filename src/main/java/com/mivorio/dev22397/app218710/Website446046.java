/*
 * Shows one web page in a WebView screen with a toolbar and a refresh item. onCreate sets up the
 * WebView and loads, in this order of preference, a bundled asset page named by an intent extra,
 * the saved WebView state, or a URL from string resources. LinkWebViewClient records page starts
 * so refresh and retry know the main URL, drives the refresh spinner, and sends non-web links such
 * as tel, mailto or geo to other apps. On a main-page error it shows a blank page and a retry
 * dialog. PermissionChromeClient keeps the geolocation callback in fields until
 * onRequestPermissionsResult answers it. The lifecycle methods pause and resume the WebView and
 * cookie syncing, and they set the resumed flag that decides whether the error dialog may be
 * shown.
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
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions.Callback;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website446046 extends MivorioActivity {
	/**
	 * This field is set to null after onDestroy or after the render process dies, so every later
	 * use checks it for null first.
	 */
	WebView view;

	/**
	 * Holds the URL of the latest page start other than about:blank. Refresh, the error dialog's
	 * Retry button and the main-page error check all use it.
	 */
	private String lastPageUrl;
	/**
	 * A value of -1 means no theme has been resolved yet. onCreate then resolves it once.
	 */
	int themeId = -1;

	/**
	 * True between onResume and onPause. The connection-error dialog is only built while this is
	 * true.
	 */
	private boolean resumed;
	/**
	 * Stays null until onCreateOptionsMenu runs, so every spinner update checks it first.
	 */
	MenuItem refreshItem;
	private int requestCode = -1;
	/**
	 * When false, sms and smsto links use launchIntentForUri. When true, those links and any other
	 * link no earlier branch handles go through the external-handler branch of handleUrlLoad.
	 */
	private boolean useExternalHandler = false;
	/**
	 * Set true when a page starts and false when it finishes. This lets a menu that is built in
	 * the middle of a load show the spinner at once.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = true;
	private boolean zoomEnabled = true;
	/**
	 * Holds a geolocation request that is waiting for the permission result.
	 * onRequestPermissionsResult answers it and then clears both fields.
	 */
	private Callback geoCallback = null;
	private String geoOrigin = null;
	
	/**
	 * Both permissions are requested together under request code 1, and onRequestPermissionsResult
	 * checks for that code.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * Calls a public WebView method that takes no arguments, found by name through reflection. It
	 * does nothing if view is null or if the method can't be found or invoked.
	 */
	private void callWebViewMethod(String methodName) {
        if (view != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(view);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // method not available on this WebView; ignore
            }
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website446046_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this,"material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Website446046_activity_title);

		// The sync manager has to exist before CookieSyncManager.getInstance is called later in
		// onPageFinished, onPause and onResume.
		CookieSyncManager.createInstance(this);

		view = (WebView)findViewById(R.id.webView1);

		// The chrome client answers geolocation prompts and database quota requests for this view.
		view.setWebChromeClient(new PermissionChromeClient());
		if (geolocationEnabled) {
			view.getSettings().setGeolocationEnabled(true);
		}
		
		
		view.setWebViewClient(new LinkWebViewClient());

		view.getSettings().setJavaScriptEnabled(true);
		view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		view.getSettings().setLightTouchEnabled(true);
		view.getSettings().setDatabaseEnabled(true);
		view.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		view.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);

        }

		if (Build.VERSION.SDK_INT > 7) {
			view.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled turns pinch zoom, overview mode and the wide viewport on or off together.
		// The on-screen zoom buttons stay hidden either way.
		view.getSettings().setBuiltInZoomControls(zoomEnabled);
        view.getSettings().setDisplayZoomControls(false);
        view.getSettings().setSupportZoom(zoomEnabled);
        view.getSettings().setLoadWithOverviewMode(zoomEnabled);
        view.getSettings().setUseWideViewPort(zoomEnabled);

		// The WebView never saves downloads itself. The URL first goes to an app that can view its
		// MIME type, then to IntentHelper.openUrl, and a toast appears only if both fail.
		DownloadListener dl = new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimeType,
										long contentLength) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(
								view.getContext(),
								url);
					} catch (ActivityNotFoundException noBrowser) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}

			}
		};

		view.setDownloadListener(dl);

		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
		}

		if (navigationPage != null && !navigationPage.equals("")) {
			view.loadUrl("file:///android_asset/Website446046" + navigationPage);

		} else if (savedInstanceState != null) {
			view.restoreState(savedInstanceState);
		} else {

			String webUrl = getString(R.string.Website446046_webview_content);
			view.loadUrl(webUrl);
		}
	}

	final class LinkWebViewClient extends WebViewClient {

		/**
		 * Holds the last URL that was routed or handed to an intent. The about:blank branch of
		 * handleUrlLoad replays it.
		 */
		String lastLoadedUrl = "";

		/**
		 * Acts only when the failing URL equals lastPageUrl, meaning the main page failed and not
		 * a sub-resource. It then loads about:blank and, if the activity is resumed and not
		 * finishing, offers Retry, which reloads lastPageUrl as it stands when the button is
		 * tapped.
		 */
		private void showConnectionError(final WebView view, String url) {
			if (lastPageUrl != null && lastPageUrl.equals(url)) {
				// onPageStarted ignores about:blank, so lastPageUrl keeps the URL that failed and
				// Retry can load it again.
				view.loadUrl("about:blank");

				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
							Website446046.this);

					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (lastPageUrl != null) {
								view.loadUrl(lastPageUrl);
							}
						}
					});

					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					builder.create().show();
				}
			}
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String url) {
			// Both error overloads send the failing URL to the same handler.
			showConnectionError(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
			// Writes cookies to storage after each page finishes.
			CookieSyncManager.getInstance().sync();

			// Clearing the history on the blank error page makes canGoBack false, so Back in
			// onKeyDown goes to the activity instead of the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank never replaces lastPageUrl, which keeps refresh and Retry pointed at the
			// real page.
			if (!url.equals("about:blank")) {
				lastPageUrl = url;
			}

            pageLoading = true;
            startRefreshAnimation();
		}

		/**
		 * The URI is recorded before the launch, so the about:blank replay can try it again even
		 * if this attempt fails. Any exception shows a toast and returns false.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			lastLoadedUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
			} catch (Exception ex) {

				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}

			return true;
		}

		/**
		 * Works like launchIntentForUri with a given action. An errorResource of 0 means no toast
		 * on failure.
		 */
		private boolean startActivityForAction(String action, Uri uri, int errorResource) {
			lastLoadedUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);

			} catch (Exception ex) {

				if (errorResource != 0) {
					Toast.makeText(getApplicationContext(), errorResource, Toast.LENGTH_SHORT).show();
				}
				return false;
			}

			return true;
		}
		

		/**
		 * Returns true when the load is handled here and false to let the WebView load it. The
		 * checks run in this order: app URIs, tel, sms or smsto unless useExternalHandler is set,
		 * mailto, geo, market, vnd.youtube, the external-handler branch, one asset URL,
		 * about:blank, and then the default.
		 */
		private boolean handleUrlLoad(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriStr = uri.toString();
			if (UriUtils.isAppUri(uri)) {
				
				// An app URI counts as handled even if opening it fails. In that case only a toast
				// appears and the WebView loads nothing.
				if (!IntentHelper.openUri(Website446046.this, uri)) {
					
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastLoadedUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL only opens the dialer with the number filled in. No call is placed.
				startActivityForAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;

			} else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
				return true;

			} else if ("mailto".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;

			} else if ("geo".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;

			} else if ("market".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;

			} else if ("vnd.youtube".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;

			} else if (useExternalHandler) {
				String url = null;
				Uri newUri = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastLoadedUrl = uriStr;
						return false;
					} else {

						newUri = IntentFactory.toExternalUri(uri);
						url = newUri.toString();
						try {
							IntentHelper.openUrl(view.getContext(), url);
						} catch (ActivityNotFoundException ex) {

							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastLoadedUrl = url;
						return true;
					}
				} catch (Exception ex) {
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
								Toast.LENGTH_SHORT).show();
					} else if (newUri != null) {
						
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT)
								.show();
						lastLoadedUrl = url;
						return true;
					} else {
						
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
				}

				lastLoadedUrl = uriStr;
				return true;

			} else if ("file:///android_asset/webkit/".equals(uriStr)) {
				
				return false;
			} else if ("about:blank".equalsIgnoreCase(uriStr)) {
				Uri lastUri = Uri.parse(lastLoadedUrl);
				boolean handled = false;
				if (lastUri != null) {
					String lastUriScheme = lastUri.getScheme();
					handled = "mivorio".equals(lastUriScheme) || ("tel".equals(lastUriScheme)) || ("mailto".equals(lastUriScheme))
							|| ("geo".equals(lastUriScheme)) || ("market".equals(lastUriScheme)) || ("vnd.youtube".equals(lastUriScheme))
							|| ("sms".equals(lastUriScheme)) || ("smsto".equals(lastUriScheme));
				}

				if (handled) {
					handleUrlLoad(view, lastUri);
				} else {
					
					view.loadUrl(lastLoadedUrl);
				}

				return true;
			}

			lastLoadedUrl = uriStr;
			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is handled as done and nothing loads.
			if (url == null || url.equals("")) {
				lastLoadedUrl = url;
				return true;
			}

			return handleUrlLoad(view, Uri.parse(url));
		}

		@Override
	    @TargetApi(24)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
	        return handleUrlLoad(view, request.getUrl());
	    }
		
		@Override
		@TargetApi(26)
		public boolean onRenderProcessGone(WebView view,
				RenderProcessGoneDetail detail) {
			// Destroys the dead WebView and drops the reference, so the later null checks skip it.
			// Returning true tells the system the app has dealt with the crash, so the app keeps
			// running.
			if (Website446046.this.view != null) {
				Website446046.this.view.destroy();
		        Website446046.this.view = null;
		    }
		    return true; // The app continues executing.
		}
	}


	final class PermissionChromeClient extends android.webkit.WebChromeClient {
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
				android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size. Example: an estimate of 5 MB gives a quota of 10
			// MB.
			long newQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, Callback callback) {
			if (geolocationEnabled) {

				// Grants access only when both location permissions are held. The last argument,
				// false, means the grant is not remembered for later prompts.
				if (PackageManager.PERMISSION_GRANTED == android.support.v4.content.ContextCompat.checkSelfPermission(Website446046.this, Manifest.permission.ACCESS_FINE_LOCATION)
						&& PackageManager.PERMISSION_GRANTED == android.support.v4.content.ContextCompat.checkSelfPermission(Website446046.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					callback.invoke(origin, true, false);
				} else {
					// Stored so the answer can be given later, from the dialog or from the
					// permission result.
					geoCallback = callback;
					geoOrigin = origin;
					// If the system advises showing a rationale, a dialog explains it first. OK
					// requests the permissions, while Cancel or dismissing the dialog denies the
					// origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website446046.this, Manifest.permission.ACCESS_FINE_LOCATION) 
							|| ActivityCompat.shouldShowRequestPermissionRationale(Website446046.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
				        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				                switch (which) {
				                    case DialogInterface.BUTTON_POSITIVE:
				                        ActivityCompat.requestPermissions(Website446046.this, locationPermissions, 1);
				                        break;
				                    case DialogInterface.BUTTON_NEGATIVE:
				                        geoCallback.invoke(geoOrigin, false, false);
				                        break;
				                }
				            }
				        };

				        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

				            @Override
				            public void onCancel(DialogInterface dialog) {
				                geoCallback.invoke(geoOrigin, false, false);
				            }
				        };

				        new android.support.v7.app.AlertDialog.Builder(Website446046.this)
				            .setMessage(message)
				            .setPositiveButton(android.R.string.ok, onClickListener)
				            .setNegativeButton(android.R.string.cancel, onClickListener)
				            .setOnCancelListener(onCancelListener)
				            .create()
				            .show();
				        
					} else {
						ActivityCompat.requestPermissions(Website446046.this, locationPermissions, 1);
					}
				}
			} else {
				// When geolocation is switched off, every prompt is denied at once.
				callback.invoke(origin, false, false);
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Grants only if the result array is non-empty and every entry is granted. An empty array,
		// as from an interrupted request, counts as a denial. Clearing the fields afterwards sends
		// any later result with code 1 to super.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean allGranted = true;
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			} else {
				allGranted = false;
			}
			
			geoCallback.invoke(geoOrigin, allGranted, false);
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// The menu can be built after a load has already started, so the spinner is started again
		// here.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first and reaches the activity only when no
        // earlier page is left.
        if (keyCode == KeyEvent.KEYCODE_BACK && view != null && view.canGoBack()) {
            view.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

	/**
	 * The spinner is the refresh item's action view. onPageFinished removes it by setting a null
	 * view.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
		    MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (view != null) {
				// Loading lastPageUrl instead of calling reload means refresh retries the failed
				// page even while about:blank is showing. reload is used only when no page has
				// started yet.
				if (lastPageUrl != null) {
					view.loadUrl(lastPageUrl);
				} else {
					view.reload();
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
        // Pauses the WebView, stops cookie syncing and clears resumed, which stops the error
        // dialog from being shown while paused.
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (view != null) {
			// The saved state is what onCreate restores when no navigation extra is present.
			view.saveState(outState);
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
	public void onDestroy() {
		if (view != null) {
			// The WebView is destroyed before super.onDestroy, and the field is set to null so no
			// later callback uses it.
			view.destroy();
			view = null;
		}
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		// onCreate looks up R.id.webView1 in this content view.
		setContentView(R.layout.webview_main);
	}

}
