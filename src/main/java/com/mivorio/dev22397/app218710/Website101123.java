/*
 * Hosts one WebView screen and picks its first content in a set order: a bundled asset page named
 * by the launching intent, then a saved back stack, then a start URL from resources. A nested
 * WebViewClient routes each navigation, loading web URLs in place and turning phone, message,
 * mail, map, store and app links into intents for other apps; lastUrl remembers the last target so
 * an about:blank navigation can replay it. A nested WebChromeClient answers page geolocation
 * prompts, parking the callback and origin in activity fields until onRequestPermissionsResult
 * delivers the runtime result. Page start and finish callbacks flip pageLoading and the refresh
 * item's spinner, and currentUrl feeds both the refresh action and the connection-error dialog.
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

public class Website101123 extends MivorioActivity {
    /**
     * Requested together under request code 1; onRequestPermissionsResult allows the page only
     * when every entry is granted.
     */
    private static String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Shared by every instance; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not yet resolved; onCreate resolves it once and keeps any value already set.
	 */
	int themeId = -1;
    
    WebView webView;
    MenuItem refreshItem;

	/**
	 * URL of the last page load that started, other than about:blank, so it still names the failed
	 * page after the error view swaps in about:blank. Refresh and showConnectionError both rely on
	 * this.
	 */
	private String currentUrl;

    private int requestCode = -1;
    /**
     * True only between onResume and onPause; the connection-error dialog is shown only while this
     * is set.
     */
    private boolean resumed;

    /**
     * Left false here, so handleUrl takes the sms/smsto branch and, for other schemes, the
     * in-place loading branch rather than the external-app branch.
     */
    private boolean customSchemeHandling = false;
    /**
     * Kept so onCreateOptionsMenu can put the spinner back when the menu is built after a load has
     * already started.
     */
    private boolean pageLoading = false;
    
    private boolean geolocationEnabled = true;
    private boolean zoomEnabled = true;
    
    /**
     * Pending geolocation prompt; set together with geoOrigin when a runtime permission request is
     * needed, and cleared after the result is passed back.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    
	/**
	 * Forwards onPause and onResume to the WebView. Does nothing once webView is null, which
	 * happens after onDestroy or after the render process has gone, and also swallows access and
	 * invocation failures.
	 */
	private void callWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// Looked up by reflection; a missing method is ignored
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
				return;
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			}
		}
	}
	
	/**
	 * Swaps the refresh item for a progress layout; onPageFinished sets the action view back to
	 * null. Before the menu exists this is a no-op, and onCreateOptionsMenu repeats it if a load
	 * is still running.
	 */
	protected final void startRefreshing () {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics () {
		return getString(R.string.Website101123_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor () {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray () {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity () {
		return false;
	}
	
	@Override
	protected boolean isParentReachable () {
		return Website101123.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled () {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resolves the theme only when no value was set earlier, so -1 is the only trigger.
		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}
		
		this.setToolbarTitle(R.string.Website101123_activity_title);

        // The CookieSyncManager instance must exist here because onPause, onResume and
        // onPageFinished call getInstance() on it.
        CookieSyncManager.createInstance(this);

        // Every later step in onCreate assumes this lookup finds the view in the current layout.
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);

        // Database directory under the app's private data folder, built from the package name.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);

        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content and third-party cookies are set only on API 21 and up, where these calls
        // exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager myCookieManager = CookieManager.getInstance();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                myCookieManager.setAcceptThirdPartyCookies(webView, true);
            }
        }

        // Plugins are switched on for every API level above 7.
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag drives pinch zoom, zoom support, overview mode and wide viewport together; the
        // on-screen zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to another app: first an ACTION_VIEW intent with the URL and its
        // MIME type, then IntentHelper.openUrl when no app takes that intent, and a toast only
        // when both fail.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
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

        // Set once any source has loaded, so the resource start URL is used only as the last
        // fallback.
        boolean loadedContent = false;

        String webViewPage = "";

        Intent intent = this.getIntent();

        if (intent != null) {
            // May be null when the extra is absent; the check below treats null and empty the
            // same.
            webViewPage = intent.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
        }

        String webViewContentBaseUrl = "file:///android_asset/" + "Website101123";

        if (webViewPage != null && !webViewPage.equals("")) {
            String url = webViewContentBaseUrl + webViewPage;

            loadedContent = true;

            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
            loadedContent = true;
        }

        if (!loadedContent) {
            // Reached on a first launch with no page extra and no saved state.
            String startUrl = this.getString(R.string.Website101123_webview_content);
            webView.loadUrl(startUrl);
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu items for use in the action bar
	    MenuInflater inflater = this.getMenuInflater();
	    inflater.inflate(R.menu.webview_options_menu, menu);

	    // Kept so page callbacks and startRefreshing can change this item's action view later.
	    this.refreshItem = menu.findItem(R.id.refresh);
	    if (pageLoading)
	    {
	    	this.startRefreshing();
	    }
	    
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}
	
	@Override
	public void onDestroy() {
		// Destroyed before super and set to null so later calls that check for null, such as
		// callWebViewMethod, skip it.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key steps back through the WebView's history first and reaches the activity
		// only when there is no earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
			this.webView.goBack();
            return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
	    switch (item.getItemId()) {
		    case R.id.refresh:
		    {
    			// loadUrl(currentUrl) retries the page that failed even after the error view
    			// replaced it with about:blank, where reload would only reload the blank page;
    			// reload is used only when no page has started yet.
    			if (webView != null) {
    				if (this.currentUrl != null) {
    					this.webView.loadUrl(this.currentUrl);
    				} else {
        				this.webView.reload();
    				}
    			}
		    	
		        return true;
		    }
		}
	
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();

		this.callWebViewMethod("onPause");
		
		// Paired with startSync in onResume so cookie syncing runs only while the screen is in the
		// foreground.
		CookieSyncManager.getInstance().stopSync();
		
		this.resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only results for request code 1 with a pending prompt are handled here; everything else
		// goes to the base class.
		if (requestCode != 1/*LOCATION_REQUEST_CODE*/ || this.geoCallback == null || this.geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		
		boolean allowed = false;
		
		// An empty result array, as when the request is interrupted, leaves allowed false; one
		// denied entry among several also denies.
		if (grantResults.length > 0) {
			allowed = true;
			
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allowed = false;
					break;
				}
			}
		}
		
		// The answer is not retained, so the page is asked again next time. Both fields are
		// cleared so a later result cannot reuse a stale callback.
		this.geoCallback.invoke(this.geoOrigin, allowed, false);
		
		this.geoCallback = null;
		this.geoOrigin = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		this.callWebViewMethod("onResume");
		
        CookieSyncManager.getInstance().startSync();
        
        this.resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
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
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	/**
	 * Gives pages more database space on demand and runs the geolocation permission flow.
	 */
	final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
             // Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
             quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Geolocation is allowed at once only when both fine and coarse permissions are
            // already granted; otherwise the callback waits in fields for the permission result or
            // the dialog.
            if (geolocationEnabled == true) {
                int fineState = android.support.v4.content.ContextCompat.checkSelfPermission(Website101123.this, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseState =  android.support.v4.content.ContextCompat.checkSelfPermission(Website101123.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                if (fineState == PackageManager.PERMISSION_GRANTED
                        && coarseState ==  PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // Stored before any request or dialog so onRequestPermissionsResult and the
                    // dialog listeners can answer the same prompt.
                    geoCallback = callback;
                    geoOrigin = origin;

                    final boolean fineRationale = ActivityCompat.shouldShowRequestPermissionRationale(Website101123.this, Manifest.permission.ACCESS_FINE_LOCATION);
                    final boolean coarseRationale = ActivityCompat.shouldShowRequestPermissionRationale(Website101123.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                    // When the system suggests a rationale for either permission, a dialog
                    // explains first: OK starts the request, while Cancel or dismissing the dialog
                    // denies the prompt straight away.
                    if (fineRationale != false || coarseRationale != false)
                    {
                        String message = Website101123.this.getString(R.string.location_permission_request);

                        class DialogClickListener implements DialogInterface.OnClickListener {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website101123.this, LOCATION_PERMISSIONS, 1/*LOCATION_REQUEST_CODE*/);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnClickListener dialogListener = new DialogClickListener();

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website101123.this);

                        builder.setMessage(message).
                                setPositiveButton(android.R.string.ok, dialogListener)
                                .setNegativeButton(android.R.string.cancel, dialogListener)
                                .setOnCancelListener(cancelListener);

                        builder.create().show();

                    }
                    else {
                        // No rationale needed, so the system request goes out directly and the
                        // answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Website101123.this, LOCATION_PERMISSIONS, 1/*LOCATION_REQUEST_CODE*/);

                    }
                }
            }
            else {
                // With geolocation disabled every prompt is denied and the denial is not retained.
                callback.invoke(origin, false, false);
            }
        }
	}
	
	/**
	 * Decides which navigations stay in the WebView, reports load failures, and keeps the refresh
	 * spinner and currentUrl in step with page loads.
	 */
	final class PageClient extends WebViewClient {
        /**
         * Last URL loaded or handed to another app; an about:blank navigation uses it to repeat
         * that step.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL is the current page, so errors in other URLs do not blank
         * the screen. It shows about:blank, and a dialog only while the activity is resumed and
         * not finishing; Retry loads currentUrl again.
         */
        private void showConnectionError(final WebView view, final String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website101123.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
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
        }

        /**
         * Records the target before launching; any exception from building or starting the intent
         * shows a toast and returns false.
         */
        private boolean openExternalUrl(final Uri uri, final String scheme) {
            lastUrl = uri.toString();

            try {
                final Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                android.widget.Toast.makeText(Website101123.this.getApplicationContext(), R.string.no_app_found_to_open_url, android.widget.Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        /**
         * Returns true when the navigation is consumed here and the WebView must not load it,
         * false when the WebView should load it itself. Scheme checks run in order, so app URIs
         * are matched before any scheme test.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Website101123.this, uri)) {
                    android.widget.Toast.makeText(Website101123.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), android.widget.Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();

                return true;
            } else if ("tel".equals(scheme)) {
	            // The dial intent is built from the number taken from the URI rather than from the
	            // raw URI.
	            final String phoneNumber = UriUtils.getPhoneNumber(uri);
	            final Uri telUri = IntentFactory.buildUri(phoneNumber, 5432);

	            startActivityForAction(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
	            return true;
            } else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalUrl(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                final Uri emailUri = IntentFactory.buildUri(uri, 5418);

                startActivityForAction(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                final Uri geoUri = IntentFactory.buildUri(uri, 5418);

                startActivityForAction(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
	            final Uri marketUrl = IntentFactory.buildUri(uri, 5432);

	            startActivityForAction(Intent.ACTION_VIEW, marketUrl, R.string.no_app_found_to_open_market_link);
	            return true;
            } else if ("vnd.youtube".equals(scheme)) {
	            final Uri youtubeUrl = IntentFactory.buildUri(uri, 5383);

	            startActivityForAction(Intent.ACTION_VIEW, youtubeUrl, R.string.no_app_found_to_open_url);
	            return true;
            } else {
                if (customSchemeHandling) {
                    // Hand non-web URLs over to another app
					Uri parsedUri = null;
					String fixedUrl = null;

                    Exception innerException = null;

                    try {
                        // Web URLs still load in place in this branch; only other schemes are
                        // converted and passed to IntentHelper.openUrl.
                        if (UriUtils.isWebUri(uri)) {
                            lastUrl = url;
                            return false;
                        }

                        parsedUri = IntentFactory.toExternalUri(uri);

                        fixedUrl = parsedUri.toString();

                        try {
                            IntentHelper.openUrl(view.getContext(), fixedUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        innerException = e;
                    }

                    String resultingUrl = fixedUrl;
                    
                    // The toast text depends on how far conversion got: the original URI when it
                    // is a web URI or when conversion failed, otherwise the converted URI. lastUrl
                    // then keeps the converted URL or falls back to the original.
                    if (innerException != null) {
                        if (UriUtils.isWebUri(uri)) {
	                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
	                        resultingUrl = url;
                        }
                        else if (parsedUri != null) {
	                        android.widget.Toast.makeText(Website101123.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(parsedUri)), android.widget.Toast.LENGTH_SHORT).show();
                        } else {
	                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
	                        resultingUrl = url;
	                    }
                    }

                    lastUrl = resultingUrl;
                } else {
                    final String urlToLoad = uri.toString();

                    // This asset URL always loads in place.
                    if ("file:///android_asset/webkit/".equals(urlToLoad) == true) {
                        return false;
                    } else if ("about:blank".equalsIgnoreCase(urlToLoad) == true) {
                        // Try to open the last URL before the about:blank URL was received
                        Uri previousUri = Uri.parse(lastUrl);
                        // True when the previous target used one of the listed external schemes.
                        // For example, lastUrl "tel:123" is handled again through handleUrl, while
                        // an https lastUrl is loaded again in the WebView.
                        boolean specialScheme = false;

                        if (previousUri != null) {
                            String previousScheme = previousUri.getScheme();
                            specialScheme = "mivorio".equals(previousScheme) ||
                                    "tel".equals(previousScheme) ||
                                    "mailto".equals(previousScheme) ||
                                    "geo".equals(previousScheme) ||
                                    "market".equals(previousScheme) ||
                                    "vnd.youtube".equals(previousScheme) ||
                                    "sms".equals(previousScheme) ||
                                    "smsto".equals(previousScheme);
                        }

                        if (specialScheme) {
                            // Process the last URL
                            handleUrl(view, previousUri);
                        } else {
                            // Load the last URL again
                            view.loadUrl(lastUrl);
                        }
                    } else {
                        // Load the URL
                        lastUrl = urlToLoad;
                        return false;
                    }
                }

                // The about:blank and custom-scheme paths always consume the navigation, even when
                // they only reload lastUrl.
                return true;
            }
        }

        /**
         * Records the target in lastUrl before starting the intent; on any failure it shows the
         * given message, or nothing when the id is 0, and returns false.
         */
        final private boolean startActivityForAction(final String action, final Uri uri, final int errorStringId) {
            lastUrl = uri.toString();

            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception e) {
                if (errorStringId != 0) {
                    android.widget.Toast.makeText(Website101123.this.getApplicationContext(), errorStringId, android.widget.Toast.LENGTH_SHORT).show();
                }

                return false;
            }

            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Called every time a file is downloaded by the page - HTML, CSS, JS, images etc.
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {  
            // Clears the loading flag and restores the plain refresh item, then pushes pending
            // cookies to storage.
            pageLoading = false;
        	if (Website101123.this.refreshItem != null) {
    			android.support.v4.view.MenuItemCompat.setActionView(Website101123.this.refreshItem, null);
    		}

			CookieSyncManager.getInstance().sync();

        	// Clearing history after about:blank keeps the back key from stepping through the
        	// blank error page or the pages before it.
        	if (url.equals("about:blank")) {
        		view.clearHistory();
        	}
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	// about:blank is kept out of currentUrl so refresh and retry still target the page
        	// that failed.
        	if (!url.equals("about:blank")) {
        		Website101123.this.currentUrl = url;
        	}
        	
            // Set before startRefreshing so a menu created mid-load also shows the spinner.
            pageLoading = true;
        	Website101123.this.startRefreshing();
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback; showConnectionError decides from the failing URL whether to
            // react.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // This overload also reports failures for resources other than the main page; the
            // currentUrl check inside showConnectionError filters those out.
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the WebView framework the loss was handled, so the app keeps
            // running; the destroyed view is set to null so later calls skip it.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
            // Newer callback; hands the request's URI straight to handleUrl, whose return value
            // decides whether the WebView loads it.
            return this.handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs never reach handleUrl; they are consumed here and stored in
            // lastUrl.
            if (url != null && !url.equals("")) {
	            return this.handleUrl(view, Uri.parse(url));
			}

            lastUrl = url;
            return true;
        }
    }
}
