/*
 * Hosts a single WebView screen whose start page is a bundled asset chosen by an intent extra, a
 * restored saved state, or a URL from string resources, in that order. onCreate wires in a
 * ChromeClient for geolocation prompts and database quota, a PageClient for navigation and load
 * errors, and a download listener that hands files to other apps. PageClient sends every
 * navigation through handleUrlScheme, which sends non-web schemes to external apps and lets
 * ordinary pages load in place. Fields such as lastUrl, pageLoading and resumed link the page
 * callbacks to the refresh menu item and the error dialog, and a pending geolocation prompt waits
 * in geoCallback and geoOrigin until onRequestPermissionsResult answers it.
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

public class Website101130 extends MivorioActivity {
    /**
     * Requested together with request code 1. The WebView gets location without asking only when
     * both of these are already granted.
     */
    private static String[] locationPermissions = new String[] {
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * -1 means no theme resolved yet; onCreate fills it in once.
     */
    int themeId = -1;
    private int savedIndex = -1;
    /**
     * When false, sms and smsto links get their own branch in handleUrlScheme and the catch-all
     * branch is skipped. When true, those schemes fall into the catch-all, which opens any non-web
     * URI externally.
     */
    private boolean handleAllSchemes = false;
    MenuItem refreshItem;
    WebView webView;
    /**
     * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it so a menu
     * built mid-load still shows the progress view.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = true;
    private boolean zoomEnabled = true;
    /**
     * URL of the most recent page start other than about:blank. Refresh reloads it, and
     * handleLoadError compares against it to react only to failures of the main page.
     */
    private String lastUrl;
    /**
     * True between onResume and onPause; the connection error dialog is only shown while this
     * holds.
     */
    private boolean resumed;
    /**
     * Holds a geolocation prompt whose answer depends on a runtime permission request. It stays
     * set from onGeolocationPermissionsShowPrompt until onRequestPermissionsResult answers and
     * clears it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring it when unavailable.
    private void invokeWebViewMethod(String methodName) {
        if (this.webView == null)
            return;
        try {
            // getMethod finds only public methods with an empty parameter list, inherited ones
            // included. The three catches cover a failed lookup, an access error, and an exception
            // thrown inside the invoked method.
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    /**
     * Swaps the refresh item's view for the progress layout; onPageFinished removes it. Before the
     * menu exists, refreshItem is null and nothing happens, and onCreateOptionsMenu catches up
     * later.
     */
    protected final void updateRefreshItem() {
        MenuItem item = this.refreshItem;
        if (item != null)
            android.support.v4.view.MenuItemCompat.setActionView(item, R.layout.refresh_progress);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website101130_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved only on the first create, because the field is already set if it is not -1.
        if (this.themeId == -1)
            this.themeId = ThemeResolver.resolve(this);
        setToolbarTitle(R.string.Website101130_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
        // onPageFinished, which throw IllegalStateException if no instance was created.
        CookieSyncManager.createInstance(this);
        this.webView = ((WebView) findViewById(R.id.webView1));
        WebView view = this.webView;
        ChromeClient chromeClient = new ChromeClient();
        view.setWebChromeClient(chromeClient);
        // Location stays off in the WebView when geolocationEnabled is false, and
        // onGeolocationPermissionsShowPrompt also denies in that case.
        if (this.geolocationEnabled)
            view.getSettings().setGeolocationEnabled(true);
        PageClient mainPageClient = new PageClient();
        view.setWebViewClient(mainPageClient);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLightTouchEnabled(true);
        settings.setDatabaseEnabled(true);
        // Database files go under the app's own data directory, built from the package name.
        settings.setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        settings.setDomStorageEnabled(true);
        // On API 21 and up, compatibility mode lets an HTTPS page load some HTTP subresources, and
        // third-party cookies are accepted for this view.
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
        }
        if (Build.VERSION.SDK_INT > 7)
            settings.setPluginState(WebSettings.PluginState.ON);
        // One flag drives pinch zoom, overview mode and wide viewport together, while the
        // on-screen zoom buttons stay hidden.
        settings.setBuiltInZoomControls(this.zoomEnabled);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(this.zoomEnabled);
        settings.setLoadWithOverviewMode(this.zoomEnabled);
        settings.setUseWideViewPort(this.zoomEnabled);
        // Each download tries three steps in turn: ACTION_VIEW with the URL and MIME type, then
        // IntentHelper.openUrl if no app handles that, then a toast if that also throws
        // ActivityNotFoundException.
        view.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition,
                                              String mimeType, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Website101130.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(Website101130.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException noBrowser) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null)
            navigationPage = intent.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
        // A missing extra and an empty one are treated the same and fall through to the next
        // source.
        if ((navigationPage != null) && (!navigationPage.equals(""))) {
            String appUrl = "file:///android_asset/Website101130" + navigationPage;
            view.loadUrl(appUrl);
            return;
        }
        if (savedInstanceState != null) {
            // Restores the history stored by onSaveInstanceState, but only when no navigation
            // extra overrode it.
            view.restoreState(savedInstanceState);
            return;
        }
        view.loadUrl(getString(R.string.Website101130_webview_content));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Cached so that updateRefreshItem and onPageFinished can change the item's action view
        // later.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading)
            updateRefreshItem();
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    public void onDestroy() {
        // Nulling the field after destroy makes onKeyDown, refresh, onSaveInstanceState and
        // invokeWebViewMethod skip the dead view.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's own history first; only with no history left does the
        // activity handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && (this.webView.canGoBack())) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh)
            return super.onOptionsItemSelected(item);
        // Prefers lastUrl over reload(), so refresh after an error replaces the about:blank
        // placeholder with the real page. The item is consumed even when the view is gone.
        if (this.webView != null) {
            if (this.lastUrl != null)
                this.webView.loadUrl(this.lastUrl);
            else
                this.webView.reload();
        }
        return true;
    }

    public void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie sync and clears resumed, so no error dialog opens while
        // in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Handles only request code 1 while a prompt is pending; other results go to the
        // superclass.
        if ((requestCode != 1) || (this.geoCallback == null) || (this.geoOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Access is granted only if there is at least one result and every result is granted. An
        // empty array counts as denied.
        boolean granted = grantResults.length > 0;
        for (int j = 0; j < grantResults.length; j++) {
            if (grantResults[j] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        // The third argument false keeps the WebView from remembering this decision, so the origin
        // is asked again next time.
        this.geoCallback.invoke(this.geoOrigin, granted, false);
        // Clearing both fields means a later result with code 1 and nothing pending goes to the
        // superclass.
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        WebView view = this.webView;
        if (view != null) {
            // Paired with restoreState in onCreate.
            view.saveState(outState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    final class ChromeClient extends WebChromeClient {
        ChromeClient() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                                  long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimated; for example, an estimate of 5 MB yields a
            // 10 MB quota.
            quotaUpdater.updateQuota(2L * estimatedSize);
        }

        /**
         * Denies outright when geolocation is disabled and allows at once when both permissions
         * are already granted. Otherwise it parks the callback and requests the permissions, first
         * showing an explaining dialog when the platform says a rationale is due.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Website101130.this.geolocationEnabled) {
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website101130.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) &&
                        (android.support.v4.content.ContextCompat.checkSelfPermission(Website101130.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                    return;
                }
                Website101130.this.geoCallback = callback;
                Website101130.this.geoOrigin = origin;
                if ((!ActivityCompat.shouldShowRequestPermissionRationale(Website101130.this, "android.permission.ACCESS_FINE_LOCATION")) &&
                        (!ActivityCompat.shouldShowRequestPermissionRationale(Website101130.this, "android.permission.ACCESS_COARSE_LOCATION"))) {
                    // No rationale is needed, so the permission request goes straight out; its
                    // answer comes back through onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Website101130.this, Website101130.locationPermissions, 1);
                    return;
                }
                String message = Website101130.this.getString(R.string.location_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // The negative button denies. The positive button requests permissions,
                        // whose answer arrives in onRequestPermissionsResult.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Website101130.this.geoCallback.invoke(Website101130.this.geoOrigin, false, false);
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Website101130.this, Website101130.locationPermissions, 1);
                                return;
                            default:
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Website101130.this.geoCallback.invoke(Website101130.this.geoOrigin, false, false);
                    }
                };
                // One listener serves both buttons, and the cancel listener covers closing the
                // dialog with back or an outside tap, which also denies.
                new android.support.v7.app.AlertDialog.Builder(Website101130.this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
                return;
            }
            // Geolocation is disabled, so the origin is refused.
            callback.invoke(origin, false, false);
        }
    }

    final class PageClient extends WebViewClient {
        /**
         * Last target recorded by handleUrlScheme and its helpers. When about:blank is requested,
         * the code re-dispatches this target or reloads it.
         */
        String currentUrl = "";

        PageClient() {
        }

        /**
         * Acts only when the failing URL equals lastUrl, so errors for other URLs are ignored. The
         * page is swapped for about:blank, which onPageStarted does not store in lastUrl, so Retry
         * still reloads the failed page. The dialog is skipped when the activity is paused or
         * finishing.
         */
        private void handleLoadError(final WebView webView, String url) {
            if ((Website101130.this.lastUrl != null) && (Website101130.this.lastUrl.equals(url))) {
                webView.loadUrl("about:blank");
                if ((Website101130.this.resumed) && (!Website101130.this.isFinishing())) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website101130.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if (Website101130.this.lastUrl != null) {
                                webView.loadUrl(Website101130.this.lastUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI before launching, so currentUrl changes even if no app is found. Any
         * launch exception shows a toast and returns false.
         */
        private boolean openWithIntent(Uri uri, String schemeName) {
            this.currentUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, schemeName);
                Website101130.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Website101130.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the WebView must not load the URI itself. The checks run in a fixed
         * order: app URIs, tel, sms and smsto (only when handleAllSchemes is false), mailto, geo,
         * market, vnd.youtube, then the catch-all, then the asset and about:blank cases, and
         * finally a plain in-place load.
         */
        private boolean handleUrlScheme(WebView webView, Uri uri) {
            String schemeName = uri.getScheme();
            String urlString = uri.toString();
            String toastMessage;
            // App URIs are always consumed, whether or not IntentHelper could open them; a failure
            // only adds a toast.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Website101130.this, uri)) {
                    toastMessage = Website101130.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(uri) });
                    Toast.makeText(Website101130.this.getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                }
                this.currentUrl = uri.toString();
                return true;
            }
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            if ("tel".equals(schemeName)) {
                launchIntentAction("android.intent.action.DIAL",
                        IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }
            if ((!Website101130.this.handleAllSchemes) && (("sms".equals(schemeName)) || ("smsto".equals(schemeName)))) {
                openWithIntent(IntentFactory.buildUri(uri, 5432), schemeName);
                return true;
            }
            if ("mailto".equals(schemeName)) {
                launchIntentAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(schemeName)) {
                launchIntentAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(schemeName)) {
                launchIntentAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(schemeName)) {
                launchIntentAction("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // In the catch-all, web URIs load in the WebView and everything else is converted and
            // opened externally. Any exception jumps to the toast choice below.
            if (Website101130.this.handleAllSchemes) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        this.currentUrl = urlString;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(webView.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Website101130.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.currentUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    // fall through to the failure message below
                }
                // The message depends on how far the try got. For a web URI it uses the formatted
                // display string. If conversion succeeded but opening threw something other than
                // ActivityNotFoundException, it names the converted URI. If conversion itself
                // threw, it names the original.
                if (UriUtils.isWebUri(uri)) {
                    toastMessage = Website101130.this.getString(R.string.failed_to_open_url,
                            new Object[] { UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)) });
                    Toast.makeText(Website101130.this.getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                } else if (externalUri != null) {
                    toastMessage = Website101130.this.getString(R.string.failed_to_open_url,
                            new Object[] { UriUtils.toDisplayString(externalUri) });
                    Toast.makeText(Website101130.this.getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                    this.currentUrl = externalUrl;
                    return true;
                } else {
                    toastMessage = Website101130.this.getString(R.string.failed_to_open_url,
                            new Object[] { UriUtils.toDisplayString(uri) });
                    Toast.makeText(Website101130.this.getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                }
                this.currentUrl = urlString;
                return true;
            }
            // This exact asset URL always loads inside the WebView.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }
            // A blank-page request returns to the last target instead. If that target's scheme is
            // one of the listed external schemes it is dispatched again, otherwise it is reloaded.
            // The recursive call gets a URI that is not about:blank, so it cannot loop back here.
            if ("about:blank".equalsIgnoreCase(urlString)) {
                Uri lastUri = Uri.parse(this.currentUrl);
                boolean isKnownScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme))
                        isKnownScheme = true;
                }
                if (isKnownScheme) {
                    handleUrlScheme(webView, lastUri);
                } else {
                    webView.loadUrl(this.currentUrl);
                }
                return true;
            }
            // An ordinary URL is recorded and left for the WebView to load.
            this.currentUrl = urlString;
            return false;
        }

        /**
         * Same pattern as openWithIntent, with a plain action Intent. A zero message id suppresses
         * the toast on failure.
         */
        private boolean launchIntentAction(String intentAction, Uri uri, int errorMessage) {
            this.currentUrl = uri.toString();
            try  {
                Intent intent = new Intent(intentAction, uri);
                Website101130.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessage != 0)
                    Toast.makeText(Website101130.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        public final void onLoadResource(WebView webView, String url) {}

        /**
         * Clears the loading state, removes the progress view and flushes cookies. When the blank
         * error page finishes, the whole back history is dropped, so back then goes to the
         * activity.
         */
        public final void onPageFinished(WebView webView, String url) {
            Website101130.this.pageLoading = false;
            MenuItem item = Website101130.this.refreshItem;
            if (item != null)
                android.support.v4.view.MenuItemCompat.setActionView(item, null);
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank"))
                webView.clearHistory();
        }

        /**
         * about:blank is never stored in lastUrl, so refresh and Retry always target the real
         * page.
         */
        public final void onPageStarted(WebView webView, String url, Bitmap icon) {
            if (!url.equals("about:blank"))
                Website101130.this.lastUrl = url;
            Website101130.this.pageLoading = true;
            Website101130.this.updateRefreshItem();
        }

        /**
         * Older error callback; the failing URL goes straight to handleLoadError.
         */
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            handleLoadError(webView, failingUrl);
        }

        /**
         * Newer error callback; it takes the URL from the request and shares handleLoadError with
         * the older one.
         */
        @TargetApi(24)
        public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            webResourceError.getErrorCode();
            String url = webResourceRequest.getUrl().toString();
            handleLoadError(webView, url);
        }

        /**
         * Destroys and nulls the view so other methods skip it. Returning true tells the system
         * the crash was handled, so the app process is not killed.
         */
        public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
            if (Website101130.this.webView != null) {
                Website101130.this.webView.destroy();
                Website101130.this.webView = null;
            }
            return true;
        }

        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        /**
         * Both overloads end in handleUrlScheme, so scheme routing is the same on every API level.
         */
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            Uri uri = webResourceRequest.getUrl();
            return handleUrlScheme(webView, uri);
        }

        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is blocked and stored as currentUrl.
            if ((url == null) || (url.equals(""))) {
                this.currentUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrlScheme(webView, uri);
        }
    }
}
