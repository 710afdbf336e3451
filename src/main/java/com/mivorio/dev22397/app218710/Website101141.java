/*
 * Hosts one WebView that loads either an asset page named by an intent extra, history restored
 * from a saved bundle, or a start URL taken from resources. PageClient sends each navigation
 * through handleUrl, which passes non-web schemes to other apps as intents and lets the WebView
 * load the rest. It also tracks currentUrl and lastUrl, drives the refresh spinner, and swaps a
 * failed main page for about:blank plus a retry dialog. ChromeClient answers geolocation prompts,
 * parking the callback and origin in fields until onRequestPermissionsResult reports the runtime
 * permission outcome. Lifecycle methods pause and resume the WebView and cookie syncing, and
 * destroy the view.
 */
package com.mivorio.dev22397.app218710;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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
import java.lang.reflect.Method;

public class Website101141 extends MivorioActivity {

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website101141_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean isDetailActivity() {
    	return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ParentChecker shared by all instances, passing the fixed key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static ParentChecker parentChecker = new ParentChecker();
   
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeResolver only while it is still -1.
     */
    int themeId = -1;
    private int themeOverride = -1;
    /**
     * When false, sms and smsto go to openUri, and the generic external-scheme branch of handleUrl
     * is never reached.
     */
    private boolean externalSchemes = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built in the middle of a load
     * can show the spinner at once.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = true;
    /**
     * Drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    
    /**
     * geoCallback and geoOrigin hold a pending geolocation prompt from the moment permissions are
     * requested until onRequestPermissionsResult answers and clears them.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Both permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    
    WebView webView;
    /**
     * Last started URL other than about:blank; refresh and Retry reload it, and handleError
     * compares failing URLs against it.
     */
    private String currentUrl;
	/**
	 * True between onResume and onPause; handleError shows its dialog only while this is set.
	 */
	private boolean resumed;
	/**
	 * Stays null until onCreateOptionsMenu runs, so showLoading and onPageFinished check for null
	 * first.
	 */
	MenuItem refreshItem;
		
	/**
	 * Looks up a public no-argument WebView method by name and calls it; a missing method or a
	 * failed call is ignored, and nothing happens once webView has been nulled.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
				// not available on this WebView
			} catch (IllegalAccessException e) {
				
			} catch (InvocationTargetException e) {

			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// If a page started loading before the menu existed, the spinner is shown as soon as the
		// refresh item is available.
		if (loading)
			showLoading();
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Swaps the refresh icon for a progress layout; onPageFinished restores the icon by setting
	 * the action view back to null.
	 */
	protected final void showLoading() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.refresh: {
				if (webView != null) {
					// Loading currentUrl instead of calling reload brings back the real page after
					// an error has replaced it with about:blank; reload is used only when no page
					// has started yet.
					if (currentUrl != null)
						webView.loadUrl(currentUrl);
					else
						webView.reload();
				}
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}
	
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		if (themeId == -1)
			themeId = ThemeResolver.resolve(this);
		setToolbarTitle(R.string.Website101141_activity_title);
        
        // The sync manager must exist before onResume, onPause and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
		// On API 21 and above, mixed content runs in compatibility mode and third-party cookies
		// are accepted for this WebView.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// On-screen zoom buttons are always hidden, while pinch zoom follows zoomEnabled.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // A download is offered to any app that views its URL and MIME type; if none
                // exists it falls back to IntentHelper.openUrl, and only if that fails too is a
                // toast shown.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException noBrowser) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
			}
		});
        String page = "";
        Intent intent = getIntent();
        if (intent != null)
            page = intent.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
        // A missing or empty extra restores the saved history when there is a bundle, or else
        // opens the start URL; an extra that fails isAssetPage also opens the start URL.
        if (page == null || page.equals("")) {
            if (savedInstanceState != null)
                webView.restoreState(savedInstanceState);
            else
                webView.loadUrl(getString(R.string.Website101141_webview_content));
        }
        else if (isAssetPage(page))
            webView.loadUrl("file:///android_asset/Website101141" + page);
        else
            webView.loadUrl(getString(R.string.Website101141_webview_content));
    }

    /**
     * Strips tabs and line breaks, parses the page as a path under the asset folder, turns
     * backslashes into slashes and rejects any ".." segment. For example "/a/../b" yields the
     * segments "", "android_asset", "Website101141", "a", "..", "b" and returns false, while
     * "/index.html" returns true.
     */
    private static boolean isAssetPage(String page) {
        Uri uri = Uri.parse("file:///android_asset/Website101141" + page.replaceAll("[\\t\\n\\r]", ""));
        String path = uri.getPath();
        if (path == null)
            return false;
        for (String segment : path.replace('\\', '/').split("/")) {
            if ("..".equals(segment.trim()))
                return false;
        }
        return true;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView's own history and leaves the activity only when
		// there is nothing left to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	final class PageClient extends WebViewClient {
		
		/**
		 * The last URL loaded or handed off; when an error page ends up at about:blank, handleUrl
		 * replays it from here.
		 */
		String lastUrl = "";

        /**
         * Records lastUrl before trying, so a later about:blank can retry it; any exception from
         * building or starting the intent shows a toast and returns false.
         */
        private boolean openUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
		/**
		 * Returning true means the WebView does not load the URL itself, and false lets it load.
		 * The branch order matters: mivorio and tel links are always handed off, while sms and
		 * smsto are handed off here only when externalSchemes is off. With it on, they fall
		 * through to the externalSchemes branch below.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
			String url = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                // A failed app-URI launch shows a toast, but the method still returns true, so the
                // WebView never loads such a URI itself.
                if (!IntentHelper.openUri(Website101141.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in, without placing the
                // call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!externalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }
			else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (externalSchemes) {
                // Declared outside the try so the catch can tell how far the conversion got before
                // failing.
                Uri externalUri = null;
                String target = null;
                try {
                    // In external mode, web URIs still load inside the WebView.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    target = externalUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), target);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = target;
                    return true;
                } catch (Exception ex) {
					// Each failure returns true with a toast: it names the original URI if it is a
					// web URI, the converted URI if conversion had succeeded, and otherwise the
					// original URI.
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					}
					if (externalUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = target;
						return true;
					}
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
				}
			}
            else if ("file:///android_asset/webkit/".equals(url))
                return false;
			else if ("about:blank".equalsIgnoreCase(url)) {
                // the error page replaced the last URL: hand it back to its app or load it again
                Uri last = Uri.parse(lastUrl);
                boolean hasProtocol = false;
                if (last != null) {
                    String lastScheme = last.getScheme();
                    hasProtocol = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (hasProtocol)
                    handleUrl(view, last);
				else
					view.loadUrl(lastUrl);
				return true;
			}
            // Any other URL is recorded and loaded by the WebView.
            lastUrl = url;
            return false;
		}

        /**
         * lastUrl is set before the attempt so the about:blank branch can replay it; passing 0 as
         * errorString suppresses the toast on failure.
         */
        private boolean launchIntent(String action, Uri uri, int errorString) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorString != 0)
                    Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// This overload is used on API 24 and above; older devices call the String overload
			// below.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked by returning true, and lastUrl is set to that value.
			if (url != null && !url.equals(""))
				return handleUrl(view, Uri.parse(url));
			lastUrl = url;
			return true;
		}
		
		@Override
	    public void onLoadResource (WebView view, String url) {

	    }

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so that currentUrl keeps the failed page for refresh and
			// Retry.
			if (!url.equals("about:blank"))
				currentUrl = url;
			loading = true;
			showLoading();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			// Both error overloads share handleError, keyed on the failing URL string.
			handleError(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true keeps the app process alive after the renderer dies; the
            // activity-level methods check webView for null from then on.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
			return true;
		}

        private void handleError(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // Loading about:blank leaves currentUrl unchanged, because onPageStarted skips
                // that URL, and onPageFinished then clears the history.
                view.loadUrl("about:blank");
                // Skips the dialog when the activity is paused or finishing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website101141.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Retry reloads the page that failed, which is still held in
                            // currentUrl.
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			// Cookies are flushed after each page so they persist.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank"))
				view.clearHistory();
		}
	}
	
	final class ChromeClient extends WebChromeClient {
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB becomes a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // If both permissions are already held, access is granted at once without being
                // remembered; otherwise the callback waits in the fields for the dialog or the
                // permission result.
                if (ContextCompat.checkSelfPermission(Website101141.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website101141.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                }
                else {
                    geoCallback = callback;
                    geoOrigin = origin;
                    // When Android says a rationale should be shown, a dialog explains it first,
                    // and only its OK button leads to requestPermissions.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website101141.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website101141.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website101141.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or cancelling the rationale dialog denies the
                                        // pending origin right away.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website101141.this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
                        Dialog dialog = builder.create();
                        dialog.show();
                    }
                    else
                        ActivityCompat.requestPermissions(Website101141.this, locationPermissions, 1);
                }
            }
            else
                callback.invoke(origin, false, false);
        }

    }
	
	@Override
	protected void setContentView() {
		// The layout must contain webView1, because onCreate looks it up and uses it without a
		// null check.
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		// Destroying and nulling the view before super.onDestroy lets the null checks elsewhere
		// skip the dead WebView.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing also stops cookie syncing and clears resumed, so error dialogs are suppressed
		// while the activity is in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Mirrors onPause: it resumes the WebView and cookie syncing, and sets resumed again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The WebView's history is written to the bundle too, and onCreate restores it when no
		// page extra is given.
		if (webView != null)
			webView.saveState(savedInstanceState);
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
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Any other request code, or a result with no pending prompt, goes to the superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean allGranted = false;
			// All results must be granted: [GRANTED, DENIED] gives false, and an empty array from
			// an interrupted request also gives false.
			if (grantResults.length > 0) {
				allGranted = true;
				for (int r : grantResults) {
					if (r != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			}
			geoCallback.invoke(geoOrigin, allGranted, false);
			// Clearing the pending state stops a stale callback from being answered twice.
			geoCallback = null;
			geoOrigin = null;
		}
		else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
}
