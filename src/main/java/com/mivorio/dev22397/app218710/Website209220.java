/*
 * Shows one WebView screen that opens a page passed in the launch intent, restored state or a
 * configured start URL, and hands links the page should not load itself to other apps. The chrome
 * client answers storage quota and geolocation prompts. When Android location permission is
 * missing, it parks the WebView callback in pendingLocationCallback and pendingLocationOrigin
 * until the rationale dialog or onRequestPermissionsResult answers it. The view client tracks
 * currentUrl and lastUrl, swaps a failed main page for about:blank with a retry dialog, and drives
 * the refresh item's progress view through pageLoading. Lifecycle methods forward pause and resume
 * to the WebView and start or stop cookie syncing.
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
import java.lang.reflect.Method;

public class Website209220 extends MivorioActivity {
	/**
	 * Holds -1 until onCreate resolves the theme through ThemeResolver.
	 */
	int themeId = -1;

    WebView webView;
    /**
     * Set true in onResume and false in onPause; showConnectionError builds its dialog only while
     * this is true.
     */
    private boolean resumed;
    private int lastIndex = -1;
    /**
     * When true, sms and smsto links skip their own branch in handleUrlOverride, and non-web URIs
     * are converted and opened in another app; web URIs still load in the view.
     */
    private boolean openLinksExternally = false;
	/**
	 * True from onPageStarted until onPageFinished, so onCreateOptionsMenu can show the spinner if
	 * the menu is built in the middle of a load.
	 */
	private boolean pageLoading = false;
    /**
     * Null until onCreateOptionsMenu runs, which is why each use checks it first.
     */
    MenuItem refreshItem;
    /**
     * Gates both the WebView geolocation setting in onCreate and the answer to each prompt; when
     * false, every page request is denied without asking Android.
     */
    private boolean geolocationEnabled = true;
    /**
     * Feeds the five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Last non-blank URL a page started loading; errors are matched against it, and retry and
     * refresh reload it.
     */
    private String currentUrl;

    /**
     * Both permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    final class AppWebChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate whatever the current quota, e.g. an estimate of 5
            // MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Three outcomes: feature off means deny, both permissions held means allow, otherwise
			// ask Android and answer later.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
			} else {
				if (ContextCompat.checkSelfPermission(Website209220.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Website209220.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// The false retain flag means WebView does not remember the grant, so the next
					// prompt passes through here again.
					callback.invoke(origin, true, false);
				} else {
					// Kept on the activity because the Android permission result arrives later in
					// onRequestPermissionsResult, not in this method.
					pendingLocationCallback = callback;
					pendingLocationOrigin = origin;

					// Should we show an explanation?
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website209220.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Website209220.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Show an explanation to the user *asynchronously* -- don't block
						// this thread waiting for the user's response! After the user
						// sees the explanation, try again to request the permission.
						String message = getString(R.string.location_permission_request);

						// OK re-requests the permissions, so the answer comes through
						// onRequestPermissionsResult; Cancel denies the page at once.
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website209220.this,
												locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
										break;
								}
							}
						};

						// Dismissing the dialog with Back or an outside tap must also answer the
						// callback, or the page's location request would never get a reply.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
							}
						};

						new AlertDialog.Builder(Website209220.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, clickListener)
								.setNegativeButton(android.R.string.cancel, clickListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					} else {
						// No explanation needed, we can request the permission.
						ActivityCompat.requestPermissions(Website209220.this, locationPermissions, 1);
					}
				}
			}
		}
    }

    final class AppWebViewClient extends WebViewClient {
        /**
         * Last URL the override logic handled or launched; a later about:blank navigation replays
         * it.
         */
        String lastUrl = "";
        /**
         * Acts only when the failing URL is the main page in currentUrl, so failed images or
         * scripts do not blank the page or raise the dialog.
         */
        private void showConnectionError(final WebView view, String failingUrl) {
            if (Website209220.this.currentUrl!=null && Website209220.this.currentUrl.equals(failingUrl)) {

                // Replace the failed page with a blank one
                view.loadUrl("about:blank");

                // Skips the dialog while paused or finishing, when showing a window would have no
                // visible activity behind it.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website209220.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // currentUrl still holds the failed address because onPageStarted
                            // ignores about:blank, so Retry reloads the page that failed.
                            if (Website209220.this.currentUrl!=null) view.loadUrl(Website209220.this.currentUrl);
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
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // The request URL goes through the same currentUrl match as the older overload below.
            String failingUrl = request.getUrl().toString();
            showConnectionError(view, failingUrl);
        }

        @Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
		}

        @Override
        @TargetApi(Build.VERSION_CODES.O)
        public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
            // Release the webview.
            if (Website209220.this.webView != null) {
              Website209220.this.webView.destroy();
                Website209220.this.webView = null;
            }
            return true;
        }

		/**
		 * Returns true when the app dealt with the URL itself (launched an intent, showed a toast
		 * or reloaded), false to let the WebView load it. Checks run in order: app URIs, tel, sms
		 * when not external, the mail, map, market and video schemes, external mode, the asset
		 * root, about:blank, then the default.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			final String url = uri.toString();

			// An app URI always counts as handled, even when opening it fails and only the toast
			// is shown.
			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openUri(Website209220.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// Placed before the external-mode branch, so tel links go to the dialer in either
			// mode.
			if ("tel".equals(scheme)) {
				launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (openLinksExternally) {
				// Declared outside the try so the catch can tell whether conversion got as far as
				// a target URI.
				Uri targetUri = null;
				String targetUrl = null;
				try {
					// Web URIs stay inside the WebView even in external mode.
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}
					targetUri = IntentFactory.toExternalUri(uri);
					targetUrl = targetUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), targetUrl);
					} catch (ActivityNotFoundException anfe) {
						// No app can open the URL
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = targetUrl;
					return true;
				} catch (Exception ex) {
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					} else if (targetUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(targetUri)), Toast.LENGTH_SHORT).show();
						lastUrl = targetUrl;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl=url;
                    }
					return true;
				}
			}

			// The asset root loads in the view without changing lastUrl.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			// A blank page replays the last handled URL
			if ("about:blank".equalsIgnoreCase(url)) {
				// about:blank arrives here after showConnectionError or a page redirect. If
				// lastUrl was, for example, tel:123, the dialer opens again; an https lastUrl is
				// simply reloaded in the view. The recursive result is ignored and true is
				// returned.
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri!=null) {
					String lastScheme = lastUri.getScheme();
					boolean handleLaunchIntent = "mivorio".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme);
					if (handleLaunchIntent) {
						// This recursion ends after one level. lastUri has one of the listed
						// schemes, so it can never reach this about:blank branch again.
						handleUrlOverride(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}

			// Default for ordinary pages: record the URL and let the WebView load it.
			lastUrl = url;
			return false;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Newer overload; both overloads share handleUrlOverride.
			return handleUrlOverride(view, request.getUrl());
		}

        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed so nothing loads.
            if (url == null || url.equals("")) {
                lastUrl=url;
                return true;
            }
			return handleUrlOverride(view, Uri.parse(url));
		}

		/**
		 * lastUrl is set before the try, so even a failed launch is what an about:blank navigation
		 * replays. Any exception while building or starting the intent ends in the generic toast
		 * and false.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Same pattern as launchIntentForUri with a plain action intent; a toast id of 0 means
		 * fail silently.
		 */
		private boolean launchIntent(String action, Uri uri, final int failureToastResourceId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (failureToastResourceId != 0) {
					Toast.makeText(getApplicationContext(), failureToastResourceId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,

		                                                  String url) {
			// Defers to the default, so every request loads normally.
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

        @Override
        public void onPageFinished(WebView view, String url) {
			// Clears the loading flag and removes the spinner, restoring the plain refresh icon.
			pageLoading = false;
			if (Website209220.this.refreshItem != null) {
				MenuItemCompat.setActionView(Website209220.this.refreshItem, null);
			}
            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();

            // Clearing history on the blank placeholder keeps Back from stepping into it or the
            // failed page before it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so retry and refresh still point at the failed URL.
            if (!url.equals("about:blank")) Website209220.this.currentUrl = url;
			pageLoading = true;
			updateRefreshItem();
		}

	}

	private static boolean isAssetPath(Uri uri) {
		String path = uri.getPath();
		if (path == null) {
			return false;
		}
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals("..") || segment.equals(".")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Looks up a no-argument WebView method by name through reflection; a missing view, missing
	 * method or failed call is ignored.
	 */
	private void invokeWebViewMethod(String methodName) {
		try {
			if (webView != null) {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
		} catch (NoSuchMethodException e) {
			// Method not available, ignore.
		} catch (IllegalAccessException e) {
			// Method not accessible, ignore
		} catch (InvocationTargetException e) {
			// Ignored.
		}
	}

	/**
	 * Replaces the refresh icon with the progress layout; onPageFinished removes it by setting the
	 * action view to null.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    /**
     * For code 1 with a parked callback, access is granted only if the result array is non-empty
     * and every entry is granted, e.g. [GRANTED, DENIED] gives false. The parked values are
     * cleared so a later result cannot answer them twice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (pendingLocationCallback != null && pendingLocationOrigin != null) {
                    // If request is cancelled, the result arrays are empty.
                    boolean granted = grantResults.length > 0;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }
                    pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
                    pendingLocationCallback = null;
                    pendingLocationOrigin = null;
                    break;
                }
                // No pending location request: fall through to the default handling
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website209220_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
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
	protected boolean isToolbarEnabled() {
		return true;
	}

    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @SuppressWarnings("deprecation")
	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // -1 marks the theme as unresolved, so it is resolved only once.
        if (themeId==-1) {
            themeId = ThemeResolver.resolve(this);
        }

		setToolbarTitle(R.string.Website209220_activity_title);
        // Created before onResume and onPageFinished call CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        // Both clients are installed before the first loadUrl below, so the initial page already
        // goes through them.
        webView.setWebChromeClient(new AppWebChromeClient());

        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database path is built from the package name under the app's data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        // From Lollipop on, mixed content is allowed in compatibility mode and third-party cookies
        // are accepted for this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Built-in zoom stays active while its on-screen buttons are hidden, leaving pinch zoom.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // First tries a view intent with the URL and MIME type; if no app matches, opens the URL;
        // if that also fails, shows a toast.
        webView.setDownloadListener(new DownloadListener() { // Hand downloads to an external app
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException noBrowser) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
        }

        String navigationUrl = null;
        if (navigationPage != null && !navigationPage.equals("")) {
            navigationUrl = "file:///android_asset/Website209220" + navigationPage;
            if (!isAssetPath(Uri.parse(navigationUrl))) {
                navigationUrl = null;
            }
        }

        if (navigationUrl != null) {
            webView.loadUrl(navigationUrl);
        } else {
			// Saved history is restored only when no page extra was given.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
	            webView.loadUrl(getString(R.string.Website209220_webview_content));
			}
        }
	};

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // If a load began before the menu existed, the spinner is applied at once.
        refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) updateRefreshItem();

        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
                if (webView!=null) {
                    // Loading currentUrl means a refresh after an error reloads the failed page,
                    // not the blank placeholder.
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
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Destroyed before super.onDestroy, and the field cleared to match the null checks
            // elsewhere.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

	@Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    }

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resumes the WebView and cookie syncing, then marks the activity resumed so error dialogs
		// may show.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed=true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView!=null) {
			// Pairs with restoreState in onCreate to keep the back history across recreation.
			webView.saveState(outState);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Mirrors onResume: pauses the WebView and cookie sync, and blocks error dialogs.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed=false;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; only when it has nothing to go back to does the
		// activity handle the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

};
