/*
 * Shows one web page inside an Android WebView and decides, for each navigation, whether the page
 * loads in place or goes to another app. onCreate configures the view and loads a bundled asset
 * named by an intent extra, a saved state, or a URL from a string resource. WebClient routes each
 * navigation by URI scheme, records the last target in lastUrl and replaces failed main pages with
 * a blank page and a retry dialog. ChromeClient answers geolocation prompts by checking runtime
 * permissions, stores the pending callback and origin in activity fields, and
 * onRequestPermissionsResult answers and clears them. Lifecycle methods pause and resume the
 * WebView and cookie syncing and keep the resumed flag that gates dialogs.
 */
package com.mivorio.dev22397.app218710;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build.VERSION;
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

/**
 * The layout from setContentView must contain the webView1 view that onCreate looks up; the two
 * inner clients share state with the activity through its fields.
 */
public class Website101139 extends MivorioActivity {

    /**
     * Grants database storage requests and answers geolocation prompts from pages, asking for
     * runtime permission when needed.
     */
    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for, for example an estimate of 5 MB gives a
            // quota of 10 MB, so the next small increase does not trigger another request.
            long newSize = estimatedSize * 2;
            quotaUpdater.updateQuota(newSize);
        }

        public void onGeolocationPermissionsShowPrompt(final String geoOrigin, final GeolocationPermissions.Callback geoCallback) {
            // Stays true unless the system says a rationale should be shown, in which case a
            // dialog explains the request before it is made.
            boolean requestDirectly = true;
            if (Website101139.this.geolocationEnabled) {
                String requestRationale;
                DialogInterface.OnClickListener buttonListener;
                DialogInterface.OnCancelListener onCancelListener;
                // Both location permissions must already be granted to answer at once. The
                // final false means the page's grant is not retained for later visits.
                if (ContextCompat.checkSelfPermission(Website101139.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website101139.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    geoCallback.invoke(geoOrigin, true, false);
                    return;
                }
                // Remember the request so it can be answered once the permission result arrives
                Website101139.this.geoCallback = geoCallback;
                Website101139.this.geoOrigin = geoOrigin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website101139.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Website101139.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    requestDirectly = false;
                }
                if (requestDirectly) {
                    // Request code 1 is the only code that onRequestPermissionsResult treats as a
                    // location answer.
                    ActivityCompat.requestPermissions(Website101139.this, Website101139.locationPermissions, 1);
                    return;
                }
                requestRationale = Website101139.this.getString(R.string.location_permission_request);
                buttonListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons and tells them apart by this
                        // value.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Website101139.this.geoCallback.invoke(Website101139.this.geoOrigin, false, false);
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Website101139.this, Website101139.locationPermissions, 1);
                                return;
                            default:
                                return;
                        }
                    }
                };
                // Dismissing the dialog without a button, such as with Back, counts as a denial,
                // so the page is never left waiting.
                onCancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        Website101139.this.geoCallback.invoke(Website101139.this.geoOrigin, false, false);
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(Website101139.this).setMessage(requestRationale).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(onCancelListener).create().show();
                return;
            }
            // With geolocation turned off in this activity, every prompt is denied and the answer
            // is not retained.
            geoCallback.invoke(geoOrigin, false, false);
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or another app handles it, and
     * shows an error dialog when the main page fails.
     */
    final class WebClient extends WebViewClient {
        /**
         * Last navigation target this client handled, starting empty; when a blank page is
         * requested, this value decides what is shown or opened again.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL is the page in currentUrl, so a failed image or script
         * does not blank the page. The view switches to about:blank, which onPageStarted does not
         * record, so currentUrl still names the failed page for Retry and for the refresh item.
         * The dialog appears only while the activity is resumed and not finishing.
         */
        private void showConnectionError(final WebView view, String failingUrl) {
            if (Website101139.this.currentUrl != null && Website101139.this.currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (Website101139.this.resumed && !Website101139.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder errorDialog = new android.support.v7.app.AlertDialog.Builder(Website101139.this);
                    DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            // Reads currentUrl at click time, so Retry loads whatever page was
                            // last started, not necessarily the URL that failed.
                            if (Website101139.this.currentUrl != null) {
                                view.loadUrl(Website101139.this.currentUrl);
                            }
                        }
                    };
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    errorDialog.setTitle("No Internet connection");
                    errorDialog.setMessage("Please check your connection and try again.");
                    errorDialog.setPositiveButton("Retry", retryListener);
                    errorDialog.setNegativeButton("Cancel", onClickListener);
                    errorDialog.create().show();
                }
            }
        }

        /**
         * Returns true when the navigation is handled here and the WebView must not load it, false
         * when the WebView should load it. Checks run in a fixed order: app URIs, tel, sms or
         * smsto, mailto, geo, market, vnd.youtube, then general URLs; the first match wins.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            boolean appLinkIntent = UriUtils.isAppUri(uri);
            if (appLinkIntent) {
                if (!IntentHelper.openUri(Website101139.this, uri)) {
                    Toast.makeText(Website101139.this.getApplicationContext(), Website101139.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The dial form of the URI is opened with the DIAL action, so the dialer shows the
                // number without calling it.
                startIntentWithFallback("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else {
                // sms and smsto are handled here only when useAppIntents is off; otherwise they
                // reach the general app-intent branch below.
                if (!Website101139.this.useAppIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    openExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
                    return true;
                } else if ("mailto".equals(scheme)) {
                    startIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                } else if ("geo".equals(scheme)) {
                    startIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                } else if ("market".equals(scheme)) {
                    startIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                } else if ("vnd.youtube".equals(scheme)) {
                    startIntentWithFallback("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                } else {
                    // With app intents on, web URIs load in the view and anything else is
                    // converted and opened in another app. Any exception during this leads to one
                    // of the failure messages below.
                    if (Website101139.this.useAppIntents) {
                        Uri intentUri = null;
                        String intentUrl = null;
                        try {
                            if (UriUtils.isWebUri(uri)) {
                                this.lastUrl = url;
                                return false;
                            }
                            // If the conversion throws, intentUri stays null, so the fallback
                            // below can tell how far the attempt got.
                            intentUri = IntentFactory.toExternalUri(uri);
                            intentUrl = intentUri.toString();
                            try {
                                IntentHelper.openUrl(view.getContext(), intentUrl);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(Website101139.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }
                            // A missing handler only shows a toast; the navigation still counts as
                            // handled and lastUrl records the converted URL.
                            this.lastUrl = intentUrl;
                            return true;
                        } catch (Exception e) {
                            // Falls through to the failure message below
                        }
                        // Picks the message from how far the attempt got: a web URI is shown
                        // formatted, a finished conversion shows the converted URI, and otherwise
                        // the original URI is shown.
                        if (UriUtils.isWebUri(uri)) {
                            Toast.makeText(Website101139.this.getApplicationContext(), Website101139.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                        } else if (intentUri != null) {
                            Toast.makeText(Website101139.this.getApplicationContext(), Website101139.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(intentUri)}), Toast.LENGTH_SHORT).show();
                            this.lastUrl = intentUrl;
                            return true;
                        } else {
                            Toast.makeText(Website101139.this.getApplicationContext(), Website101139.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = url;
                        return true;
                    } else if ("file:///android_asset/webkit/".equals(url)) {
                        return false;
                    } else {
                        // A blank page replaces the last URL: hand special schemes out again, reload anything else
                        if ("about:blank".equalsIgnoreCase(url)) {
                            boolean reroute = false;
                            // For example, if lastUrl is tel:123 the number is sent to the dialer
                            // again, and if it is an https page that page reloads instead of the
                            // blank page.
                            Uri lastUri = Uri.parse(this.lastUrl);
                            if (lastUri != null) {
                                String lastScheme = lastUri.getScheme();
                                boolean knownScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                                reroute = knownScheme;
                            }
                            if (reroute) {
                                handleUrl(view, lastUri);
                            } else {
                                view.loadUrl(this.lastUrl);
                            }
                            return true;
                        }
                        // An ordinary URL is recorded, and returning false lets the WebView load
                        // it itself.
                        this.lastUrl = url;
                        return false;
                    }
                }
            }
        }

        /**
         * Records the target in lastUrl before trying, so the record stays even if no app can open
         * it. Catches any exception, not only a missing activity, and a resource id of 0 hides the
         * toast. Callers in handleUrl ignore the result and always report the navigation as
         * handled.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int noActivityFoundResourceId) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Website101139.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (noActivityFoundResourceId != 0) {
                    Toast.makeText(Website101139.this.getApplicationContext(), noActivityFoundResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Starts the intent that IntentHelper builds for the URI and scheme; any exception shows
         * the generic no-app toast.
         */
        private boolean openExternalIntent(Uri urlToLoad, String scheme) {
            this.lastUrl = urlToLoad.toString();
            try {
                Website101139.this.startActivity(IntentHelper.createIntent(urlToLoad, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Website101139.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Clears the loading flag, removes the progress view from the refresh item and writes
         * cookies to storage.
         */
        public void onPageFinished(WebView view, String url) {
            Website101139.this.pageLoading = false;
            if (Website101139.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(Website101139.this.refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history after a blank page keeps Back from returning to it or to the page
            // that failed; Back then leaves the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Blank pages are not stored in currentUrl, so retry and refresh still target the real
         * page after an error.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                Website101139.this.currentUrl = url;
            }
            Website101139.this.pageLoading = true;
            // Shows the progress view on the refresh item if the menu exists; otherwise
            // onCreateOptionsMenu does it later using pageLoading.
            Website101139.this.updateRefreshItem();
        }

        /**
         * Returning true reports the crash as handled so the app keeps running; the destroyed view
         * is nulled, and later activity code checks webView for null before using it.
         */
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (Website101139.this.webView != null) {
                Website101139.this.webView.destroy();
                Website101139.this.webView = null;
            }
            return true;
        }

        public void onLoadResource(WebView view, String url) {
        }

        /**
         * The older error callback; both signatures pass the failing URL to showConnectionError.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @TargetApi(24)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }

        /**
         * A null or empty URL is consumed so nothing loads, and lastUrl takes that value.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        /**
         * The newer signature takes the URI from the request and uses the same routing as the
         * string form.
         */
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Loads every resource normally; no request is replaced.
         */
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        WebClient() {
        }
    }

    private static MivorioActivity.ParentChecker mivorioHelper = new MivorioActivity.ParentChecker();
    /**
     * Both location permissions are always requested together with request code 1.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Last non-blank URL that started loading; it is the target for Retry and for the refresh
     * item.
     */
    private String currentUrl;
    /**
     * Pending geolocation request: ChromeClient sets the callback and origin before asking for
     * permission, and onRequestPermissionsResult answers and clears them.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private boolean geolocationEnabled = true;
    private String geoOrigin = null;
    private int navigationIndex = -1;
    /**
     * True from onPageStarted until onPageFinished, so a menu created during a load starts with
     * the progress view.
     */
    private boolean pageLoading = false;
    /**
     * Null until the options menu is inflated; each use checks for null.
     */
    MenuItem refreshItem;
    /**
     * Set in onResume and cleared in onPause; the error dialog is shown only while it is true.
     */
    private boolean resumed;
    /**
     * The value -1 means no theme has been chosen yet, and onCreate then resolves one.
     */
    int themeId = -1;
    /**
     * When true, handleUrl sends non-web URIs, including sms, through the general app-intent path.
     */
    private boolean useAppIntents = false;
    
    WebView webView;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together.
     */
    private boolean zoomEnabled = true;
    /**
     * Calls a public no-argument WebView method by name through reflection and ignores any
     * reflection failure. Does nothing when the view is null, for example after the renderer
     * process was lost.
     */
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website101139_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The class names come from an array resource and are not built in code.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is delegated to the shared ParentChecker with the key "material".
     */
    protected boolean isParentReachable() {
        return mivorioHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the view before loading anything: both clients, settings and the download listener
     * are attached first, so the first page already uses them. CookieSyncManager.createInstance
     * must run before the getInstance calls in onResume, onPause and onPageFinished.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.themeId == -1) {
            this.themeId = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Website101139_activity_title);
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new WebClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, for example
        // /data/data/<package>/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // On API 21 and above, mixed content is allowed in compatibility mode and third-party
        // cookies are accepted for this view.
        if (VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden either way.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are first offered to an app that can view the URL with its MIME type, then the
        // URL is opened with IntentHelper, and a toast appears only if both find no app.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent i = new Intent("android.intent.action.VIEW");
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Website101139.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(Website101139.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException noBrowser) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        String content = "";
        Intent intent = getIntent();
        if (intent != null) {
            content = intent.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
        }
        // Saved state is restored only when no extra names a page; otherwise the named page or the
        // default URL is loaded.
        if (content == null || content.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Website101139_webview_content));
            }
        } else {
            String assetUrl = "file:///android_asset/Website101139" + content;
            if (isAssetUrl(assetUrl)) {
                this.webView.loadUrl(assetUrl);
            } else {
                this.webView.loadUrl(getString(R.string.Website101139_webview_content));
            }
        }
    }

    private static boolean isAssetUrl(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (!"file".equals(uri.getScheme()) || path == null || !path.startsWith("/android_asset/Website101139")) {
            return false;
        }
        for (String segment : uri.getPathSegments()) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * If a page is already loading when the menu is built, the refresh item gets the progress view
     * at once.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    /**
     * The view is destroyed before the superclass teardown and nulled, so later callbacks see no
     * view.
     */
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history first and only leaves the activity when there is
        // none.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    /**
     * Prefers loading currentUrl over reload, because after an error the view shows about:blank
     * and a reload would only reload the blank page.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    /**
     * Pauses the WebView, stops cookie syncing and clears resumed, so an error arriving in the
     * background shows no dialog.
     */
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    /**
     * Any other request code, or a result with no pending request, goes to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        boolean granted = false;
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, results);
            return;
        }
        // Location is granted only if every requested permission was granted
        if (results.length > 0) {
            int length = results.length;
            int i = 0;
            granted = true;
            while (i < length) {
                if (results[i] == PackageManager.PERMISSION_GRANTED) {
                    i++;
                } else {
                    granted = false;
                    break;
                }
            }
        }
        // The pending request is answered once and then cleared, so a repeated result with code 1
        // falls through to the superclass.
        this.geoCallback.invoke(this.geoOrigin, granted, false);
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    /**
     * Mirrors onPause: resumes the WebView, restarts cookie syncing and sets resumed.
     */
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    /**
     * Stores the WebView history in the bundle; onCreate restores it only when no intent extra
     * names a page.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            this.webView.saveState(outState);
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

    /**
     * Replaces the refresh icon with the progress layout; onPageFinished removes it when the page
     * is done.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }
}
