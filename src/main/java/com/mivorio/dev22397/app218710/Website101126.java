/*
 * Hosts one WebView screen that is set up for JavaScript, DOM and database storage, zoom, cookies
 * and downloads, and that loads a bundled asset page named by an intent extra, a saved state, or a
 * default URL from resources. Lifecycle callbacks pass pause and resume to the WebView by
 * reflection and start or stop cookie syncing. The WebClient inner class sends each navigation
 * through handleUrl, which hands tel, sms, mailto, geo, market, vnd.youtube and app URIs to other
 * apps and lets other pages load in place. It shares currentUrl, pageLoading and refreshItem with
 * the activity to drive the refresh spinner and the retry dialog. ChromeClient turns web
 * geolocation prompts into runtime location permission requests, keeping the pending callback in
 * locationCallback and locationOrigin until onRequestPermissionsResult answers for request code 1.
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

public class Website101126 extends MivorioActivity {
    /**
     * Static, so one checker is shared by every instance of this screen; only isParentReachable
     * uses it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Both permissions are requested together under request code 1. onRequestPermissionsResult
     * grants web geolocation only if every entry comes back granted.
     */
    private static String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    WebView webView;
    MenuItem refreshItem;

    /**
     * A value of -1 means the theme is not resolved yet; onCreate resolves it only while it still
     * holds -1.
     */
    int themeId = -1;
    private int navigationIndex = -1;

    /**
     * When false, handleUrl treats sms and smsto itself and lets non-special URLs load in the
     * view. When true, sms skips its own branch and any non-web URI is converted and opened
     * outside the app.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it so a menu
     * built in the middle of a load still shows the spinner.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = true;
    private boolean zoomEnabled = true;
    /**
     * Holds the last URL whose load started, never about:blank. Refresh and the retry dialog use
     * it to reload the intended page after an error has blanked the view.
     */
    private String currentUrl;

    /**
     * True only between onResume and onPause; showConnectionError shows no dialog while it is
     * false.
     */
    private boolean resumed;
    /**
     * Holds the geolocation request that is waiting for a permission answer, together with
     * locationOrigin. Both are null when nothing is pending.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    private static boolean isAssetPageUrl(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (path == null || path.indexOf('\\') >= 0 || !path.startsWith("/android_asset/Website101126")) {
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
     * Looks up a public no-argument WebView method by name and calls it on the current view.
     * Reflection failures are swallowed, so a missing method is a no-op. A null view, after
     * onDestroy or after the renderer is lost, skips the call.
     */
    private void invokeWebViewMethod(String name) {
        if (webView == null) return;
        try {
            Method method = WebView.class.getMethod(name);
            method.invoke(webView);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    /**
     * Replaces the refresh button with a progress layout; onPageFinished clears it. Before the
     * menu exists this does nothing, and onCreateOptionsMenu applies the same state once it does.
     */
    final protected void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website101126_activity_title);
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
        // Reachability is delegated to the shared checker under the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
        setToolbarTitle(R.string.Website101126_activity_title);

        // The sync manager instance must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        // webView 1
        this.webView = ((WebView) findViewById(R.id.webView1));
        this.webView.setWebChromeClient(new ChromeClient());
        // The same flag is checked again in ChromeClient, so turning it off also denies prompts at
        // runtime.
        if (this.geolocationEnabled)
            this.webView.getSettings().setGeolocationEnabled(true);
        this.webView.setWebViewClient(new WebClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from the package name under the app's private data
        // folder.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings only exist from API 21, so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives pinch zoom, zoom support, overview mode and wide viewport together. The
        // on-screen zoom buttons stay hidden in every case.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is offered to any app that can view the URL with its MIME type. If none can,
        // it is opened as a plain URL, and only if that also fails is a toast shown.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException activityNotFoundException) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException noBrowser) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        // The extra can be missing, so pageToLoad may be null here. The check below covers both
        // null and empty.
        String pageToLoad = "";
        final Intent incomingIntent = getIntent();
        if (incomingIntent != null) {
            pageToLoad = incomingIntent.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
        }

        // is a resource page specified
        if (pageToLoad != null && !pageToLoad.equals("")) {
            String url = "file:///android_asset/Website101126" + pageToLoad;
            if (isAssetPageUrl(url)) {
                this.webView.loadUrl(url);
            } else {
                this.webView.loadUrl(getString(R.string.Website101126_webview_content));
            }
        } else {
            // Saved state is used only when no page was named, so an explicit page in the intent
            // always wins over restored history.
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Website101126_webview_content));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The item is kept so page callbacks can switch its spinner on and off later.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    @Override
    public void onDestroy() {
        // The view is destroyed and its field cleared, so callbacks arriving later find null and
        // skip their work.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first and reaches the activity only when there is
        // no history or no view.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return (true);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // currentUrl is preferred over reload() because after an error the view shows
                    // about:blank. Reloading would only reload the blank page, while currentUrl
                    // still names the page that failed.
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
        // The WebView is paused after the activity and cookie syncing stops. The resumed flag then
        // blocks error dialogs while the screen is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the requests made in ChromeClient. An empty result array, as from an
        // interrupted request, counts as denial, and so does any single denied entry.
        boolean allPermissionsGranted = true;
        switch (requestCode) {
            case 1:
                // With no pending callback the result has nobody to answer, so it drops through to
                // the superclass.
                if (locationCallback == null || locationOrigin == null) {
                    break;
                }
                if (grantResults.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        } else {
                            allPermissionsGranted = false;
                            break;
                        }
                    }
                } else {
                    allPermissionsGranted = false;
                }
                // The answer is not retained, so the WebView asks again next time. The pending
                // fields are cleared so a later result cannot reuse a stale callback.
                locationCallback.invoke(locationOrigin, allPermissionsGranted, false);
                locationCallback = null;
                locationOrigin = null;
                return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The WebView is resumed by reflection after the activity, and cookie syncing restarts
        // before error dialogs are allowed again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // History goes into the same bundle that onCreate later passes to restoreState when no
            // page extra is given.
            this.webView.saveState(outState);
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

    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize,
                                            long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates, for example a 5 MB estimate gets a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off the origin is denied at once and nothing is stored.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // If both permissions are already held the origin is allowed at once, without
            // retaining the decision.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Website101126.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Website101126.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // The callback and origin are stored before any dialog or request, so the dialog
            // listeners and onRequestPermissionsResult can answer the same origin.
            locationCallback = callback;
            locationOrigin = origin;
            // When the system says a rationale should be shown, a dialog explains first. OK starts
            // the system request, while Cancel or dismissing the dialog denies the origin.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Website101126.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(Website101126.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                locationCallback.invoke(locationOrigin, false, false);
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Website101126.this, LOCATION_PERMISSIONS, 1);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        locationCallback.invoke(locationOrigin, false, false);
                    }
                };
                (new AlertDialog.Builder(Website101126.this))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create().show();
                return;
            }
            // With no rationale needed, the system permission request is made directly.
            ActivityCompat.requestPermissions(Website101126.this, LOCATION_PERMISSIONS, 1);
        }
    }

    final class WebClient extends WebViewClient {
        /**
         * Last URL handled or handed to another app, starting empty. The about:blank branch of
         * handleUrl uses it to resume or re-dispatch that URL.
         */
        String lastUrl = "";

        private void showConnectionError(final WebView webview, final String failingUrl) {
            // Only an error whose URL equals currentUrl is acted on; errors for other URLs, such
            // as subresources, are ignored.
            if (currentUrl == null || !currentUrl.equals(failingUrl)) {
                return;
            }
            // The error page is swapped for a blank one. onPageStarted does not record
            // about:blank, so currentUrl keeps the failed target for the retry.
            webview.loadUrl("about:blank");
            // A dialog needs a live, visible activity window, so none is shown in the background
            // or while finishing.
            if (!resumed || isFinishing()) {
                return;
            }

            AlertDialog.Builder dialog = new AlertDialog.Builder(Website101126.this);
            dialog.setTitle("No Internet connection");
            dialog.setMessage("Please check your connection and try again.");

            DialogInterface.OnClickListener retryClicker = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (currentUrl != null) {
                        webview.loadUrl(currentUrl);
                    }
                }
            };
            dialog.setPositiveButton("Retry", retryClicker);
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog.create().show();
        }

        /**
         * lastUrl is set before the launch, so it reflects the attempt even when it fails. Any
         * exception from building or starting the intent shows a toast and returns false.
         */
        private boolean launchIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself. Branch order matters: app
         * URIs and tel come first, and sms is handled here only while openExternally is false;
         * otherwise it reaches the openExternally branch.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            boolean shouldOverride = false;
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Website101126.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                shouldOverride = true;
            } else if ("tel".equals(scheme)) {
                // The tel URI is converted and sent with ACTION_DIAL, which opens the dialer
                // without placing the call.
                Uri dialUri = UriUtils.toDialUri(uri);
                startActionWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(dialUri, 5432), R.string.dialer_not_available);
                shouldOverride = true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntent(IntentFactory.buildUri(uri, 5432), scheme);
                shouldOverride = true;
            } else if ("mailto".equals(scheme)) {
                startActionWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                shouldOverride = true;
            } else if ("geo".equals(scheme)) {
                startActionWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                shouldOverride = true;
            } else if ("market".equals(scheme)) {
                startActionWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                shouldOverride = true;
            } else if ("vnd.youtube".equals(scheme)) {
                startActionWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                shouldOverride = true;
            } else if (openExternally) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = uriString;
                        shouldOverride = false;
                    } else {
                        externalUri = IntentFactory.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException ae) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = externalUrl;
                        shouldOverride = true;
                    }
                } catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    }
                    shouldOverride = true;
                }
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                shouldOverride = false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean handleless = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                            "market".equals(lastScheme) || "geo".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme))
                        handleless = true;
                }
                if (handleless) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                shouldOverride = true;
            } else {
                // Any other URL is remembered and left to the WebView to load.
                lastUrl = uriString;
            }
            return shouldOverride;
        }

        @SuppressWarnings("deprecation")
        @Override
        final public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Records the URI, then starts the action. A message id of 0 suppresses the toast when no
         * app can handle it.
         */
        private boolean startActionWithFallback(String action, Uri uri, int message) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (message != 0)
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state, removes the spinner and flushes cookies to storage.
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing the whole history once a blank page finishes means Back then leaves the
            // activity instead of stepping onto blank or failed entries.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so currentUrl keeps pointing at the page to retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshItem();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older overload; the failing URL arrives as a string and goes to the same handler.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The request URL is converted to a string so it can be compared with currentUrl.
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The dead view is destroyed and its field cleared, so later null checks turn refresh,
            // back and state saving into no-ops. Returning true tells the system the loss was
            // handled, so the app process is not killed.
            if (Website101126.this.webView != null) {
                Website101126.this.webView.destroy();
                Website101126.this.webView = null;
            }
            return true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload used from API 24; it shares the same routing as the string overload.
            return handleUrl(view, request.getUrl());
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean shouldOverride = false;

            // A null or empty URL is stored in lastUrl and its load is blocked.
            if (url == null || url.equals("")) {
                lastUrl = url;
                shouldOverride = true;
                return shouldOverride;
            }

            Uri uri = Uri.parse(url);
            shouldOverride = handleUrl(view, uri);

            return shouldOverride;
        }
    }
}
