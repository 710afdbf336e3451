/*
 * Hosts a single WebView screen that loads a page chosen from an intent extra, from saved state or
 * from a string resource, and hands links with non-web schemes to other apps through intents.
 * ChromeClient answers WebView geolocation prompts by holding the prompt in geoCallback and
 * geoOrigin until the runtime-permission result arrives in onRequestPermissionsResult under
 * request code 1. PageClient records two separate URLs: lastUrl, the last page whose load started,
 * which refresh and retry reload; and lastUri, the last link routed by handleUrlScheme, which is
 * replayed when navigation goes to about:blank. The loading flag and refreshItem link the page
 * callbacks to the menu spinner, because the menu can be built after a load has begun. The resumed
 * flag, kept by onResume and onPause, decides whether the offline dialog may appear.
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

public class Website151965 extends MivorioActivity {
    /**
     * Holds -1 until onCreate resolves it once through ThemeResolver.
     */
    int themeId = -1;
    WebView webView;
    MenuItem refreshItem;
    /**
     * Never set to about:blank, so after an error swaps in a blank page it still names the page
     * that failed, for refresh and Retry.
     */
    private String lastUrl;
    private int pendingCode = -1;
    private boolean resumed;
    /**
     * When true, sms and smsto links skip their own branch in handleUrlScheme and fall into the
     * external-browser branch with every other non-web link.
     */
    private boolean useExternalBrowser = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can start the
     * spinner for a load that began before the menu existed.
     */
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting and the answer to prompts; when false, every
     * prompt is denied at once.
     */
    private boolean geolocationEnabled = true;
    /**
     * One switch for five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Requested together under request code 1, the code onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * The pending WebView prompt, stored while the system dialog or the rationale dialog is open
     * and cleared once answered in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website151965_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (themeId == -1)
            themeId = ThemeResolver.resolve(this);

        setToolbarTitle(R.string.Website151965_activity_title);

        // Store and use cookies in the webview
        CookieSyncManager.createInstance(this);

        // The CookieSyncManager instance created above must exist before the getInstance calls in
        // onResume, onPause and onPageFinished.
        webView = (WebView)findViewById(R.id.webView1);
        // ChromeClient handles storage quota and geolocation prompts, and PageClient handles
        // navigation, page state and load errors.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so the package a.b gives
        // /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled (true);
        // Mixed-content mode and third-party cookies exist only from API 21 on, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // setPluginState exists only from API 8 on, which this check covers.
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Tries three handlers in order: an ACTION_VIEW intent with the URL and MIME type, then
        // IntentHelper.openUrl, then a toast if that throws too. The listener only hands the URL
        // to other apps.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(browserIntent);
                    // Returns early so the fallback runs only when no activity matched the typed
                    // intent.
                    return;
                } catch (ActivityNotFoundException ex) {
                    // fall through to browser
                }

                try {
                    IntentHelper.openUrl(webView.getContext(), url);
                } catch (ActivityNotFoundException noBrowser) {
                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                }
            }
        });

        String navPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navPage = intent.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
        }
        // A navigation page wins over saved state. Without one, a recreated activity restores its
        // back/forward history, and a first launch loads the start URL from resources.
        if (navPage != null && !navPage.equals("")) {
            String navUrl = "file:///android_asset/Website151965" + navPage;
            webView.loadUrl(navUrl);
        } else {
            // Restore state if bundle not null
            if (savedInstanceState != null)
                webView.restoreState(savedInstanceState);
            else
                webView.loadUrl(getString(R.string.Website151965_webview_content));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can swap its action view between the spinner and nothing.
        refreshItem = menu.findItem(R.id.refresh);
        // A startRefreshAnimation call made before the menu existed did nothing because
        // refreshItem was null, so the spinner is restored here.
        if (loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Puts the progress layout in place of the refresh icon; onPageFinished removes it by setting
     * the action view to null. Does nothing until the menu exists.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // webView becomes null after the render process dies or the activity is destroyed.
                if (webView != null) {
                    // Loading lastUrl instead of reload() brings back the failed page after an
                    // error has replaced it with about:blank.
                    if (lastUrl != null)
                        webView.loadUrl(lastUrl);
                    else
                        webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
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
	protected boolean isParentReachable() {
		return helper.isReachable(this,	"material");
	}

	/**
	 * One static checker shared by every instance and used only by isParentReachable.
	 */
	private static ParentChecker helper = new ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                              long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Three outcomes: both permissions held means allow now; permissions missing means
            // store the prompt and ask; geolocation disabled means deny.
            if (geolocationEnabled) {
                // Both fine and coarse must be granted. The last argument false stops the WebView
                // from remembering the answer, so it asks again next time.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website151965.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Website151965.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Success
                    callback.invoke(origin, true, false);
                } else {
                    // Stored first, so the dialog listeners and onRequestPermissionsResult can
                    // answer this same prompt later.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // Permission not granted yet
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website151965.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Website151965.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // No permission rationale required. Request permissions.
                        ActivityCompat.requestPermissions(Website151965.this, locationPermissions, 1);
                    } else {
                        // Explain and ask for permission
                        final String permissionRequest = getString(R.string.location_permission_request);
                        // Negative denies the prompt at once, while positive starts the system
                        // request, whose answer reaches the WebView through
                        // onRequestPermissionsResult.
                        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website151965.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog without a button counts as a denial, so the
                        // WebView prompt is still answered.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        final android.support.v7.app.AlertDialog.Builder permissionAlertBuilder = new android.support.v7.app.AlertDialog.Builder(Website151965.this)
                                .setMessage(permissionRequest)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener);
                        // show() returns at once, and the prompt stays pending until a listener or
                        // the permission result answers it.
                        permissionAlertBuilder.create().show();
                    }
                }
            } else {
                // Don't allow geolocation
                callback.invoke(origin, false, false);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is handled here; all other results go to the
        // superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allGranted = true;
            // An empty result array, as from an interrupted request, counts as denial, and so does
            // any single denied entry: [GRANTED, DENIED] gives false.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            } else
                allGranted = false;
            geoCallback.invoke(geoOrigin, allGranted, false);
            // Cleared so a later result cannot answer a callback that has already been used.
            geoCallback = null;
            geoOrigin = null;
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    final class PageClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped because showOfflineDialog loads it, and lastUrl must keep
            // pointing at the real page.
            if (!url.equals("about:blank"))
                lastUrl = url;

            loading = true;
            // Before the menu exists this does nothing, and the loading flag covers the gap.
            startRefreshAnimation();

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            // Writes cookies to storage after each page, alongside the start/stop sync in onResume
            // and onPause.
            CookieSyncManager.getInstance().sync();

            // Empties the back/forward list when the blank error page loads, so onKeyDown finds
            // nothing to go back to and the back key reaches the activity.
            if (url.equals("about:blank"))
                view.clearHistory();

        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * The pre-API-24 overload: non-empty URLs go through handleUrlScheme like the request
         * overload below, and returning true stops the WebView from loading.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals(""))
                lastUri = url;
            else
                return handleUrlScheme(view, Uri.parse(url));
            // An empty URL is not loaded
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlScheme(view, request.getUrl());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Records the URI in lastUri before trying, so even a failed launch updates it. Catches
         * any exception and shows a toast only when errorMessageID is non-zero. Returns whether
         * the activity started, but the callers in handleUrlScheme return true in either case.
         */
        private boolean startIntentOrToast(String action, Uri uri, int errorMessageID) {
            lastUri = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorMessageID != 0)
                    Toast.makeText(getApplicationContext(), errorMessageID, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Same as startIntentOrToast, except the intent comes from IntentHelper.createIntent with
         * the scheme, and a failure always shows the no-app toast.
         */
        private boolean startExternalIntent(Uri uri, String scheme) {
            lastUri = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }


        /**
         * The checks run in order: app URIs, tel, sms/smsto, mailto, geo, market, vnd.youtube, the
         * external-browser branch, then the asset URL, about:blank and normal pages. Returning
         * true keeps the WebView from loading the URL; false lets it load. Each branch except the
         * asset one updates lastUri.
         */
        private boolean handleUrlScheme(final WebView view, Uri uri) {
            String originalScheme = uri.getScheme();
            String originalString = uri.toString();
            // App URIs are never loaded in the WebView; if IntentHelper.openUri reports failure, a
            // toast shows the display form of the URI.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Website151965.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUri = uri.toString();
                // Default is not to load locally
                return true;
            } if ("tel".equals(originalScheme)) {
                // Dial phone number
                startIntentOrToast(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri),
                        5432), R.string.dialer_not_available);
                // Default is not to load locally
                return true;
            } else if (!useExternalBrowser && ("sms".equals(originalScheme) || "smsto".equals(originalScheme))) {
                // Compose SMS message
                startExternalIntent(IntentFactory.buildUri(uri, 5432), originalScheme);
                // Default is not to load locally
                return true;
            } else if ("mailto".equals(originalScheme)) {
                // Compose email
                startIntentOrToast("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                // Default is not to load locally
                return true;
            } else if ("geo".equals(originalScheme)) {
                // Compose a map location
                startIntentOrToast("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                // Default is not to load locally
                return true;
            } else if ("market".equals(originalScheme)) {
                // Open market link
                startIntentOrToast("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                // Default is not to load locally
                return true;
            } else if ("vnd.youtube".equals(originalScheme)) {
                // Load YouTube with link
                startIntentOrToast("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                // Default is not to load locally
                return true;
            } else if (useExternalBrowser) {
                // Route links to an external browser
                Uri fallbackUri = null;
                String fallbackUrl = null;
                // If a helper throws after fallbackUri was built, the toast names the fallback;
                // otherwise it names the original URI, formatted for display when it is a web URI.
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUri = originalString;
                        // Take normal action
                        return false;
                    } else {
                        fallbackUri = IntentFactory.toExternalUri(uri);
                        fallbackUrl = fallbackUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), fallbackUrl);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUri = fallbackUrl;
                        // Default is not to load locally
                        return true;
                    }
                } catch (Exception ex) {
                    String uriString;
                    if (UriUtils.isWebUri(uri))
                        uriString = UriUtils.formatForDisplay(UriUtils.toDisplayString(uri));
                    else {
                        if (fallbackUri != null) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
                            lastUri = fallbackUrl;
                            return true;
                        } else
                            uriString = UriUtils.toDisplayString(uri);
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, uriString), Toast.LENGTH_SHORT).show();
                    lastUri = originalString;
                    return true;
                }
            }
            // This exact asset URL loads in the WebView and leaves lastUri unchanged.
            if ("file:///android_asset/webkit/".equals(originalString)) {
                // Do not alter the lastUri
                return false;
            } else {
                // A blank navigation replays the previous link. If lastUri has one of the listed
                // external schemes, such as tel:, it is dispatched again through handleUrlScheme;
                // otherwise lastUri is loaded in the WebView.
                if ("about:blank".equalsIgnoreCase(originalString)) {
                    Uri previousUri = Uri.parse(lastUri);
                    if (previousUri != null) {
                        String lastScheme = previousUri.getScheme();
                        boolean handleScheme = false;
                        if ("mivorio".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme))
                            handleScheme = true;
                        if (handleScheme) {
                            handleUrlScheme(view, previousUri);
                            return true;
                        }
                    }
                    view.loadUrl(lastUri);
                    return true;
                } else {
                    // An ordinary page is recorded and left for the WebView to load.
                    lastUri = originalString;
                    // Default is to load page normally
                    return false;
                }
            }
        }

        /**
         * Starts empty and is updated by handleUrlScheme and its helpers; it is separate from the
         * activity's lastUrl, which tracks page starts.
         */
        String lastUri = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys and nulls the view so the other null checks on webView skip it. Returning
            // true reports the crash as handled, so the system does not also end the app.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            // Report handling
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Error callback for older API levels, reduced to the failing URL.
            showOfflineDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // Called for each failed resource request; only the request URL is passed on.
            showOfflineDialog(view, request.getUrl().toString());
        }

        private void showOfflineDialog(final WebView view, final String failingUrl) {
            // Acts only when the failure is the main page recorded in lastUrl; a failed
            // subresource has a different URL and is ignored. The blank page replaces the error
            // page without changing lastUrl.
            if (lastUrl != null && lastUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // The dialog appears only while the activity is in the foreground and not closing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder adBuilder = new android.support.v7.app.AlertDialog.Builder(Website151965.this);
                    adBuilder.setTitle("No Internet connection");
                    adBuilder.setMessage("Please check your connection and try again.");
                    adBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reloads the page that failed, since about:blank never replaces
                            // lastUrl.
                            if (lastUrl != null)
                                view.loadUrl(lastUrl);
                        }
                    });
                    adBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    adBuilder.create().show();
                }
            }
        }
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. Reflection errors are
     * ignored, so a missing method does nothing. Used only for onResume and onPause.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {

            } catch (IllegalAccessException e) {

            } catch (InvocationTargetException e) {

            }
        }
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
        // Saves the back/forward history into the same bundle that onCreate restores from.
        if (webView != null)
            webView.saveState(outState);
        super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// Destroyed before super and set to null so later callbacks see no view.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        // Cookie syncing runs only between onResume and onPause, the same span in which resumed is
        // true.
        CookieSyncManager.getInstance().startSync();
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
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back through WebView history first. With no history, or with the view
        // destroyed, default handling leads to onBackPressed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
