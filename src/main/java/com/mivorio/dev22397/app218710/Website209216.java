/*
 * Shows one WebView screen. It loads one of three things: a bundled asset page named by an intent
 * extra, a saved WebView state, or a URL from string resources. PageClient checks each navigation
 * and sends non-web schemes (app links, phone, SMS, email, map, store and video links) to other
 * apps through intents. It records the last handled URL in lastUrl so that an about:blank load can
 * reopen it. It also keeps currentUrl and the loading flag, which drive the refresh menu item and
 * a retry dialog on connection errors. ChromeClient stores a pending geolocation callback and
 * origin in activity fields until onRequestPermissionsResult answers them, while lifecycle methods
 * forward pause and resume to the WebView, switch cookie syncing and set the resumed flag that
 * gates the error dialog.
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

public class Website209216 extends MivorioActivity {

    /**
     * Assigned in onCreate and set to null by onDestroy and onRenderProcessGone, so every later
     * use checks for null first.
     */
    WebView webView;
    /**
     * -1 marks a theme not yet resolved; onCreate fills it in.
     */
    int themeId = -1;
    private int savedIndex = -1;
    /**
     * When false, sms and smsto links go through openExternalUri. When true, those links fall
     * through to the catch-all branch in handleUrl, which opens any non-web URI not matched
     * earlier outside the WebView.
     */
    private boolean externalOpen = false;

    /**
     * Looks up a public no-argument WebView method by name and invokes it. A null webView does
     * nothing, and a missing method or a failed invocation is silently ignored.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * The last page start other than about:blank. Refresh and the retry dialog reload it, so after
     * an error page it still points at the page that failed.
     */
    private String currentUrl;
    /**
     * True from onPageStarted to onPageFinished, so a menu created in the middle of a load can
     * show the spinner at once.
     */
    private boolean loading = false;
    /**
     * Stays null until onCreateOptionsMenu runs, so callers check it before changing its action
     * view.
     */
    MenuItem refreshItem;

    final class PageClient extends WebViewClient {

        /**
         * The last URL this client let through or handed to another app; the about:blank branch of
         * handleUrl reopens or reloads it.
         */
        String lastUrl = "";

        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        /**
         * Returns true when the navigation is consumed and the WebView must not load it, and false
         * to let the WebView load it. The branch order matters: app URIs come first, then the
         * fixed schemes, then the externalOpen catch-all, then the special URLs. For example,
         * "mailto:x" becomes a VIEW intent, lastUrl takes the built URI's string and the result is
         * true.
         */
        @SuppressWarnings("deprecation")
        private boolean handleUrl(WebView view, Uri uri) {

            boolean result = false;
            String externalUrl = null;

            String scheme = uri.getScheme();
            String url = uri.toString();

            // The app URI is opened through IntentHelper and a toast reports a failure. The
            // navigation is consumed and lastUrl recorded whether or not the open succeeds.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Website209216.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                result = true;
            } else if ("tel".equals(scheme)) {
                // The number is pulled out of the tel URI and rebuilt before the DIAL intent is
                // started.
                String number = UriUtils.getPhoneNumber(uri);
                Uri callUri = IntentFactory.buildUri(number, 5432);
                launchIntentWithFallback(Intent.ACTION_DIAL, callUri, R.string.dialer_not_available);
                result = true;
            } else if (!externalOpen && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.buildUri(uri, 5432);
                openExternalUri(smsUri, scheme);
                result = true;
            } else if ("mailto".equals(scheme)) {
                Uri mailUri = IntentFactory.buildUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                result = true;
            } else if ("geo".equals(scheme)) {
                Uri mapUri = IntentFactory.buildUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
                result = true;
            } else if ("market".equals(scheme)) {
                Uri marketUri = IntentFactory.buildUri(uri, 5432);
                launchIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                result = true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentFactory.buildUri(uri, 5383);
                launchIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                result = true;
            } else if (externalOpen) {

                Uri externalUri = null;

                try {

                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        result = false;
                    } else {

                        // A missing handler is caught inside and shown as a toast. Any other
                        // exception from the conversion or the open goes to the outer catch.
                        externalUri = IntentFactory.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = externalUrl;
                        result = true;

                    }

                } catch (Exception e) {

                    // Each case of the outer catch shows a failure toast and consumes the
                    // navigation. The message names the converted URI only if the conversion
                    // succeeded before the failure.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        result = true;
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                        result = true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        result = true;
                    }
                }

            } else if ("file:///android_asset/webkit/".equals(url)) {
                result = false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // A navigation to about:blank is never shown through this path. If the previous
                // URL used one of the listed external schemes it is passed back to handleUrl to
                // reopen that app, and otherwise lastUrl is reloaded in the WebView.
                boolean shouldHandle = false;
                Uri lastUri = Uri.parse(lastUrl);

                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    shouldHandle = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }

                if (shouldHandle) {
                    // lastUri's scheme is one of the listed ones, never "about", so this call
                    // cannot come back into this branch. Its return value is not used.
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                result = true;
            } else {
                // Ordinary URLs are recorded and left for the WebView to load.
                lastUrl = url;
                result = false;
            }

            return result;
        }

        /**
         * Overload used on newer API levels; it passes the request's URI to the shared handler.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {

            // for Android 7 + Nougat starting using shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            if (urlString != null && !urlString.equals("")) {

                Uri uri = Uri.parse(urlString);
                return handleUrl(view, uri);

            }

            // A null or empty URL is recorded and consumed, so the WebView loads nothing for it.
            lastUrl = urlString;
            return true;
        }

        /**
         * lastUrl is set before the launch, so an about:blank replay can try again even if this
         * launch fails. Returns false on any exception after showing a toast.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            boolean result = true;
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                result = false;
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return result;
        }

        /**
         * Starts an intent with the given action and data. Any exception yields false, and a
         * message id of 0 suppresses the toast.
         */
        private boolean launchIntentWithFallback(String action, Uri data, int fallbackMessageId) {
            boolean result = true;
            lastUrl = data.toString();
            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
            } catch (Exception e) {
                result = false;
                if (fallbackMessageId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return result;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state and removes the progress view from the refresh item. It also
            // syncs cookies to storage.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history after the blank error page makes canGoBack false in onKeyDown, so
            // back leaves the activity instead of returning to the blank page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl keeps the real page for retry and refresh.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            updateRefreshItem();
        }

        /**
         * Legacy error callback; it goes to the same handling as the newer overload.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                error.getErrorCode();
            }
            // Only the request URL is used here; showConnectionError decides whether the failure
            // concerns the main page.
            showConnectionError(view, request.getUrl().toString());
        }

        /**
         * Destroys and drops the WebView, then returns true so the system treats the crashed
         * renderer as handled; this nulling is why other methods check webView for null.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void showConnectionError(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (resumed && !Website209216.this.isFinishing()) {
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website209216.this);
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
    }

    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB becomes a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // If geolocation is disabled the origin is denied. If both location permissions are
            // already held it is allowed without being retained (third argument false). Otherwise
            // the request waits for the user, either through a rationale dialog or through a
            // direct permission request with code 1 that onRequestPermissionsResult completes.
            if (geolocationEnabled) {

                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website209216.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Website209216.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {

                    // Kept in fields because the answer arrives later; a new prompt replaces any
                    // pending one.
                    geoCallback = callback;
                    geoOrigin = origin;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website209216.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website209216.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website209216.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or cancelling the rationale dialog denies the
                                        // origin at once without asking the system.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Website209216.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, buttonListener)
                                .setNegativeButton(android.R.string.cancel, buttonListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();

                    } else {
                        ActivityCompat.requestPermissions(Website209216.this, locationPermissions, 1);
                    }

                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Read both by onCreate, to enable the WebView setting, and by ChromeClient, to decide whether
     * to deny prompts.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Both permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Replaces the refresh icon with a progress layout; onPageFinished puts the icon back by
     * clearing the action view.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website209216_activity_title);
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
        // The parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * One checker instance shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is resolved only while themeId still holds its -1 initial value.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Website209216_activity_title);

        // The sync manager must exist before onPageFinished, onPause and onResume call
        // getInstance.
        CookieSyncManager.createInstance(this);

        // The view comes from the layout that setContentView() loads, so that layout must contain
        // webView1.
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
        // Web SQL databases are stored under the app's own data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets secure pages load some insecure content, and third-party cookies are accepted
            // for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Offers each download to an app that can view the URL with its MIME type. If none exists
        // the URL goes to IntentHelper.openUrl, and if that also finds no app a toast is shown.
        webView.setDownloadListener(new DownloadListener() {
            @SuppressWarnings({"deprecation"})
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

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/" + "Website209216" + navigationPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website209216_webview_content));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // If a page is already loading when the menu is built, the spinner is set here, because
        // onPageStarted found no item then.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading) {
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

        // Destroyed before super.onDestroy(), and nulled so that later callbacks skip the dead
        // view.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first steps through WebView history and reaches the activity only when none is
        // left.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh:

                if (webView != null) {
                    // Loading currentUrl instead of reloading means that after an error page the
                    // real page is fetched again rather than about:blank.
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

    /**
     * Set by onResume and cleared by onPause; showConnectionError reads it before showing a
     * dialog.
     */
    private boolean resumed;

    @Override
    public void onPause() {

        super.onPause();

        // Pauses the WebView after the activity, and cookie syncing stops while the activity is
        // paused.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only code 1 with a pending callback. Permission is granted only if there is at
        // least one result and every result is granted, so an empty array (a cancelled request)
        // denies it. The pending pair is then cleared so it cannot be answered twice.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {

            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {

        super.onResume();
        invokeWebViewMethod("onResume");

        // Restarts the cookie syncing that onPause stopped.
        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Pairs with restoreState in onCreate, which uses this bundle when no navigation page
            // is given.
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

        // This layout must supply the webView1 view that onCreate looks up.
        setContentView(R.layout.webview_main);
    }

}
