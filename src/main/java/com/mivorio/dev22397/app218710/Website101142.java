/*
 * Hosts a WebView that shows one start page and decides, link by link, whether a URL loads in
 * place or goes to another app through an intent (dialer, mail, maps, store, video, SMS, or a
 * generic external handler). Page callbacks keep shared state in the activity: currentUrl feeds
 * refresh and the retry dialog, and the loading flag with refreshItem keeps the progress spinner
 * right whether the menu is built before or during a load. A geolocation prompt that needs runtime
 * permission is held in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult
 * answers it. Lifecycle hooks pause and resume the WebView and cookie syncing and track whether
 * the activity is in the foreground.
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

public class Website101142 extends MivorioActivity {
    /**
     * Set to null when the renderer process dies or the activity is destroyed, which is why later
     * uses check for null.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so spinner updates before then are skipped.
     */
    MenuItem refreshItem;

    /**
     * -1 means not yet resolved; onCreate fills it in only in that case.
     */
    int themeResId = -1;
    private int pendingId = -1;
    /**
     * False here, so sms and smsto links take the final branch of handleUrlLoad and unknown
     * schemes are not converted.
     */
    private boolean handleCustomSchemes = false;
    /**
     * True from onPageStarted until onPageFinished; lets a menu built mid-load start the spinner
     * at once.
     */
    private boolean loading = false;

    /**
     * Last page started other than about:blank, so it still names the real page after the error
     * path shows a blank one.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; the error dialog is shown only while it is true.
     */
    private boolean resumed;
    private boolean geolocationEnabled = true;
    private boolean zoomEnabled = true;

    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Held while a permission request or rationale dialog is open; cleared once a permission
     * result answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Looks up a public no-argument WebView method by name and calls it; does nothing without a
     * WebView and silently ignores a missing method or a failure inside the call.
     */
    private void invokeNoArgMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    final class WebPageClient extends WebViewClient {
        /**
         * Last URL the client handled or handed off, replayed when a page then navigates to
         * about:blank.
         */
        String lastUrl = "";

        WebPageClient() {
            super();
        }

        /**
         * Records the URI first, so lastUrl is set even when no app can take it; any failure to
         * build or start the intent shows a toast and returns false.
         */
        private boolean launchUriWithAction(Uri uri, String scheme) {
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
         * Passing 0 as errorResourceId suppresses the toast; callers ignore the result and always
         * treat the URL as consumed.
         */
        private boolean launchIntent(String action, Uri uri, int errorResourceId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorResourceId != 0) {
                    Toast.makeText(getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Returns true when the URL is consumed here and false to let the WebView load it. App
         * URIs are checked first, then tel, then the gate that keeps SMS schemes out of the inner
         * chain unless custom schemes are handled.
         */
        private boolean handleUrlLoad(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Website101142.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                // Recorded even when opening failed, so a following about:blank can re-dispatch
                // it.
                lastUrl = uri.toString();

                return true;
            } else if ("tel".equals(scheme)) {
                Uri dialUri = IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            } else if (handleCustomSchemes || (!"sms".equals(scheme) && !"smsto".equals(scheme))) {
                if ("mailto".equals(scheme)) {
                    Uri targetUri = IntentFactory.buildUri(uri, 5418);
                    launchIntent(Intent.ACTION_VIEW, targetUri, R.string.no_email_clients_configured);
                    return true;
                } else if ("geo".equals(scheme)) {
                    Uri targetUri = IntentFactory.buildUri(uri, 5418);
                    launchIntent(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_map_location);
                    return true;
                } else if ("market".equals(scheme)) {
                    Uri targetUri = IntentFactory.buildUri(uri, 5432);
                    launchIntent(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_market_link);
                    return true;
                } else if ("vnd.youtube".equals(scheme)) {
                    Uri targetUri = IntentFactory.buildUri(uri, 5383);
                    launchIntent(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_url);
                    return true;
                } else if (handleCustomSchemes) {
                    // Stays null if conversion fails, letting the fallback toasts below choose
                    // which URI to show.
                    Uri targetUri = null;
                    try {
                        try {
                            // Web URIs are still loaded in place; only non-web schemes are
                            // converted and sent out.
                            if (UriUtils.isWebUri(uri)) {
                                lastUrl = url;
                                return false;
                            }

                            targetUri = IntentFactory.toExternalUri(uri);

                            String targetUrl = targetUri.toString();
                            try {
                                // A missing handler only shows a toast; the link still counts as
                                // consumed.
                                IntentHelper.openUrl(view.getContext(), targetUrl);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }

                            lastUrl = targetUrl;

                            return true;
                        } catch (Exception ex) {
                        }
                    } catch (Exception ex) {
                    }

                    // Reached only when an exception escaped the steps above; the URL is consumed
                    // and a toast names the web URI, the converted target, or the original URI.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } else if (targetUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(targetUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = targetUri.toString();
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }
                } else {
                    // When custom schemes are off, this asset URL loads in place.
                    if ("file:///android_asset/webkit/".equals(url)) {
                        return false;
                    } else if ("about:blank".equalsIgnoreCase(url)) {
                        Uri lastUri = Uri.parse(lastUrl);
                        boolean deferredHandle = false;
                        if (lastUri != null) {
                            String lastScheme = lastUri.getScheme();
                            deferredHandle = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                                    || "geo".equals(lastScheme) || "market".equals(lastScheme)
                                    || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                        }

                        //Handle it through the code path above
                        if (deferredHandle) {
                            handleUrlLoad(view, lastUri);
                        } else {
                            view.loadUrl(lastUrl);
                        }

                        return true;
                    } else {
                        // Any other URL is remembered and loaded in place.
                        lastUrl = url;
                        return false;
                    }
                }
            } else {
                // SMS links keep their own scheme, which launchUriWithAction passes on when
                // building the intent.
                Uri smsUri = IntentFactory.buildUri(uri, 5432);
                String smsScheme = uri.getScheme();
                launchUriWithAction(smsUri, smsScheme);
                return true;
            }
        }

        /**
         * Reacts only when the failing URL is the page itself; failures of sub-resources carry
         * other URLs and are ignored. The page is swapped for about:blank, and the dialog appears
         * only while the activity is resumed and not finishing.
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website101142.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                // currentUrl still holds the failed page, since onPageStarted
                                // skips about:blank.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Both onReceivedError overloads reduce to the failing URL and share handleLoadError.
         */
        @Override
        @TargetApi(24)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();

            String failingUrl = request.getUrl().toString();
            handleLoadError(view, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Do nothing
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Both overloads route through handleUrlLoad; the string form first consumes a null or
         * empty URL without loading it.
         */
        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final Uri uri = request.getUrl();
            return this.handleUrlLoad(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            final Uri uri = Uri.parse(url);
            return this.handleUrlLoad(view, uri);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so the error flow does not lose the real page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;

            if (refreshItem != null) {
                // Removing the action view ends the spinner set by startRefreshAnimation.
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }

            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // Dropping history on the blank error page leaves canGoBack false, so the back key
                // then leaves the activity instead of stepping through it.
                view.clearHistory();
            }
        }

        /**
         * Returning true reports the renderer crash as handled; the WebView is not recreated, and
         * the null checks elsewhere cover its absence.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Drop the dead WebView and report the crash as handled.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

    }

    final class WebChromeHandler extends WebChromeClient {

        WebChromeHandler() {
            super();
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the estimate; for example, an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback geoCallback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website101142.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Website101142.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    geoCallback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = geoCallback;
                    pendingGeoOrigin = origin;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website101142.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website101142.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listenerOnClick = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK starts the permission request; Cancel denies the origin
                                // straight away.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website101142.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog without a button also denies the origin.
                        DialogInterface.OnCancelListener listenerOnCancel = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Website101142.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listenerOnClick)
                                .setNegativeButton(android.R.string.cancel, listenerOnClick)
                                .setOnCancelListener(listenerOnCancel).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Website101142.this, locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation turned off in this activity denies every prompt.
                geoCallback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Does nothing before the menu exists; onCreateOptionsMenu calls it again when a load is
     * already running.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (themeResId == -1) {
            themeResId = ThemeResolver.resolve(this);
        }

        this.setToolbarTitle(R.string.Website101142_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        // Relies on the layout holding webView1 already being set by the time this runs.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebChromeHandler());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebPageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookies need API 21 (Lollipop) or newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag drives pinch zoom and overview layout, while the on-screen zoom buttons stay
        // hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Offers the download's URL and MIME type to a viewer app, then falls back to opening the
        // plain URL, and finally to a toast if neither finds an app.
        DownloadListener downloadListener = new DownloadListener() {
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
        };
        webView.setDownloadListener(downloadListener);

        // The start page is chosen in order: an asset path from the intent extra, then the saved
        // WebView state, then the URL in the string resource.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String filePath = "file:///android_asset/Website101142" + navigationPage;
            webView.loadUrl(filePath);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website101142_webview_content));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);

        // Covers a menu built after a page has already started loading.
        if (loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website101142_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDestroy() {
        // Destroyed before super.onDestroy and nulled so later callbacks skip it.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and leaves the activity only when nothing is left.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.refresh) {
            if (webView != null) {
                // Prefers currentUrl, which reloads the real page even while the blank error page
                // is showing.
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

        // Pauses the WebView through the reflective helper, then stops cookie syncing.
        invokeNoArgMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        // Only a code-1 result with a parked prompt is handled here; anything else goes to the
        // base class.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else {
            boolean allPermissionsGranted = true;
            // An empty result array, as from a cancelled request, counts as denied.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }
            } else {
                allPermissionsGranted = false;
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, allPermissionsGranted, false);
            // Cleared so a later result without a new prompt is passed to the base class.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mirrors onPause in reverse: resume the WebView, restart cookie syncing, then mark the
        // activity as resumed.
        invokeNoArgMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the history that onCreate restores when no navigation page was passed.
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // Checked with the shared static checker against the "material" value.
        return parentChecker.isReachable(this, "material");
    }
}
