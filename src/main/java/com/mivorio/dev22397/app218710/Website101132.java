/*
 * Hosts one WebView screen that loads one of three things: a bundled asset page named in the
 * launching intent, a saved WebView state, or a default URL from resources. PageClient decides for
 * each navigation whether the WebView loads the URL or an outside app is started. It records each
 * target in lastLoadedUrl so that a later about:blank navigation can replay it, and it shows a
 * retry dialog when the current page fails. ChromeClient answers geolocation prompts by parking
 * the WebView callback and origin in activity fields until onRequestPermissionsResult delivers the
 * outcome for request code 1. Lifecycle methods pause and resume the WebView and cookie syncing,
 * and the resumed flag controls whether the error dialog may appear.
 */
package com.mivorio.dev22397.app218710;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

public class Website101132 extends MivorioActivity {
    /**
     * -1 marks the theme as not yet resolved, and onCreate resolves it only in that case.
     */
    int themeStyle = -1;
    private int unusedCounter = -1;

    WebView webView;
    /**
     * True between onResume and onPause; showErrorPage builds its dialog only while this is true.
     */
    private boolean resumed;
    /**
     * The last page URL that started loading, other than about:blank, so the blank error page
     * never overwrites it. Refresh and the error dialog's Retry button both reload this URL.
     */
    private String currentUrl;
    /**
     * Starts false and nothing shown assigns it. When true, handleUrl stops routing sms links
     * through openExternal and sends every non-web URI to an outside app.
     */
    private boolean externalOpenMode = false;
    MenuItem refreshItem;
    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it to show the
     * spinner when the menu is built during a load.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = true;
    private boolean zoomEnabled = true;

    /**
     * Requested together under request code 1, which is the code onRequestPermissionsResult
     * matches.
     */
    private static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method, an
     * access failure or an exception thrown by the call is swallowed, so the call becomes a no-op.
     * Nothing happens once the WebView has been destroyed and nulled.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignore
            } catch (IllegalAccessException e) {
                // Ignore
            } catch (InvocationTargetException e) {
                // Ignore
            }
        }
    }

    /**
     * Holds the pending geolocation prompt between asking for permission and getting the answer. A
     * new prompt overwrites one that has not been answered, and onRequestPermissionsResult clears
     * both fields after answering.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website101132_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only resolves the theme when the field still holds its initial -1.
        if (themeStyle == -1) {
            themeStyle = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Website101132_activity_title);

        // The sync manager must exist before getInstance() is called in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);

        WebChromeClient wcc = new ChromeClient();
        webView.setWebChromeClient(wcc);

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        PageClient pageClient = new PageClient();
        webView.setWebViewClient(pageClient);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        // getStringExtra returns null when the extra is absent, so page may end up either empty or
        // null. The check before loading handles both cases.
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
        }

        webView.getSettings().setDatabaseEnabled(true);
        // The WebView database path is built under the app's package directory.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);

        webView.getSettings().setDomStorageEnabled(true);

        // The mixed-content mode and third-party cookie APIs exist only from API 21.
        if (Build.VERSION.SDK_INT >= 21)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag drives built-in zoom, zoom support, overview mode and the wide viewport
        // together. The on-screen zoom buttons stay hidden in every case.
        boolean zoomable = zoomEnabled;
        webView.getSettings().setBuiltInZoomControls(zoomable);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomable);
        webView.getSettings().setLoadWithOverviewMode(zoomable);
        webView.getSettings().setUseWideViewPort(zoomable);

        // Downloads are handed to an app that can view the URL with its MIME type. If none exists,
        // the code falls back to IntentHelper.openUrl, and a toast appears only when that also
        // finds no app.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String ua, String contentDisposition, String mimetype, long size) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                Uri data = Uri.parse(url);
                intent.setDataAndType(data, mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Context context = webView.getContext();
                    try {
                        IntentHelper.openUrl(context, url);
                    } catch (ActivityNotFoundException noBrowser) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
}});

        if (page != null && !page.equals("")) {
            String assetUrl = "file:///android_asset/Website101132" + page;
            webView.loadUrl(assetUrl);
        }
        else
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Website101132_webview_content));
        }
    }

    /**
     * Web chrome callbacks: grants geolocation to the page only after the runtime location
     * permissions are granted, and enlarges the database quota on demand.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The prompt ends in one of four ways: denial when geolocation is switched off, an
            // immediate grant when both permissions are held, a rationale dialog, or a direct
            // permission request.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website101132.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || android.support.v4.content.ContextCompat.checkSelfPermission(Website101132.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    // Stored before asking, so the dialog listeners and onRequestPermissionsResult
                    // can answer this same prompt later.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // If the system suggests a rationale for either permission, a dialog explains
                    // first. OK then requests the permissions, while Cancel or dismissing the
                    // dialog denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website101132.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Website101132.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String rationale = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener onClickListener =
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        switch(whichButton) {
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                geoCallback.invoke(geoOrigin, false, false);
                                                break;

                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Website101132.this, LOCATION_PERMISSIONS, 1);
                                                break;
                                        }
                                    }
                                };

                        android.content.DialogInterface.OnCancelListener cancelListener =
                            new android.content.DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    geoCallback.invoke(geoOrigin, false, false);
                                }
                            };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website101132.this);
                        builder.setMessage(rationale);
                        builder.setPositiveButton(android.R.string.ok, onClickListener);
                        builder.setNegativeButton(android.R.string.cancel, onClickListener);
                        builder.setOnCancelListener(cancelListener);
                        Dialog dialog = builder.create();
                        dialog.show();

                        // Returns without invoking the callback; the answer arrives later through
                        // a dialog listener or onRequestPermissionsResult.
                        return;
                    } else {
                        // Permission is not granted, request it
                        ActivityCompat.requestPermissions(Website101132.this, LOCATION_PERMISSIONS, 1);
                        return;
                    }
                }
                else
                {
                    // Permission has already been granted
                    callback.invoke(origin, true, false);
                }
            } else {
                // Just fail
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size each time the quota is exceeded. For example, an
            // estimate of 5 MB raises the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    /**
     * Routes every navigation. Special schemes go to outside apps, and everything else loads in
     * the WebView. lastLoadedUrl is kept current so that an about:blank navigation can be
     * replayed.
     */
    final class PageClient extends WebViewClient {
        /**
         * Starts empty and is overwritten by nearly every routing decision. The about:blank branch
         * reads it back.
         */
        String lastLoadedUrl = "";

        // Only available in API version 24+
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri target = request.getUrl();
            return handleUrl(view, target);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String targetUrl) {
            // A null or empty URL is consumed and not loaded, and is still recorded as the last
            // URL.
            if (targetUrl == null || targetUrl.equals("")) {
                lastLoadedUrl = targetUrl;
                return true;
            }

            Uri target = Uri.parse(targetUrl);
            return handleUrl(view, target);
        }

        /**
         * Returns true when the navigation has been handled here, so the WebView must not load it,
         * and false to let the WebView load it. The checks run in order, so app URIs are tested
         * before any scheme match.
         */
        private boolean handleUrl(WebView view, Uri target) {
            String urlScheme = target.getScheme();
            String targetUrl = target.toString();

            if (UriUtils.isAppUri(target)) {
                if (!IntentHelper.openUri(Website101132.this, target)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(target)), Toast.LENGTH_SHORT).show();
                }

                lastLoadedUrl = target.toString();
                return true;
            }

            // tel links are converted to a dial URI and opened with ACTION_DIAL, and a toast
            // appears when no dialer exists.
            if ("tel".equals(urlScheme)) {
                Uri u = IntentFactory.buildUri(UriUtils.toDialUri(target), 5432);
                startIntent(Intent.ACTION_DIAL, u, R.string.dialer_not_available);
                return true;
            }
            else
            if (!externalOpenMode && ("sms".equals(urlScheme) || "smsto".equals(urlScheme)))
            {
                // sms and smsto go through openExternal only while externalOpenMode is off. In
                // external mode they fall through to the external branch below.
                Uri u = IntentFactory.buildUri(target, 5432);
                openExternal(u, urlScheme);
                return true;
            }
            else
            if ("mailto".equals(urlScheme)) {
                Uri u = IntentFactory.buildUri(target, 5418);
                startIntent(Intent.ACTION_VIEW, u, R.string.no_email_clients_configured);
                return true;
            }
            else
            if ("geo".equals(urlScheme)) {
                Uri u = IntentFactory.buildUri(target, 5418);
                startIntent(Intent.ACTION_VIEW, u, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else
            if ("market".equals(urlScheme)) {
                Uri u = IntentFactory.buildUri(target, 5432);
                startIntent(Intent.ACTION_VIEW, u, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else
            if ("vnd.youtube".equals(urlScheme)) {
                Uri u = IntentFactory.buildUri(target, 5383);
                startIntent(Intent.ACTION_VIEW, u, R.string.no_app_found_to_open_url);
                return true;
            }
            else
            if (externalOpenMode) {
                // Web URIs still load in the WebView. Any other URI is converted and opened in an
                // outside app. An exception from the check or the conversion skips to the toast
                // branches below.
                Uri externalTarget = null;
                String externalString = null;
                try {
                    if (UriUtils.isWebUri(target)) {
                        lastLoadedUrl = targetUrl;
                        return false;
                    }
                    externalTarget = IntentFactory.toExternalUri(target);
                    externalString = externalTarget.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), externalString);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastLoadedUrl = externalString;
                    return true;
                }
                catch (Exception e) {
                    // Ignore
                }

                // After a failure the toast picks the best text it can. A web URI is shown
                // formatted; otherwise the converted URI is shown if conversion succeeded, and the
                // original target if it did not.
                if (UriUtils.isWebUri(target)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(target))), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = targetUrl;
                    return true;
                }

                if (externalTarget != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalTarget)), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = externalString;
                    return true;
                }

                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(target)), Toast.LENGTH_SHORT).show();
                lastLoadedUrl = targetUrl;
                return true;
            }
            else
            if ("file:///android_asset/webkit/".equals(targetUrl)) {
                // This exact URL loads in the WebView without updating lastLoadedUrl.
                return false;
            }
            else
            if ("about:blank".equalsIgnoreCase(targetUrl)) {
                // about:blank replays the last target. If that target's scheme is in the fixed
                // list, it is routed through handleUrl again so the outside app is launched
                // instead of the WebView loading it; otherwise the WebView loads it directly. For
                // example, after a mailto link, lastLoadedUrl holds the built mailto URI, so the
                // mail app is opened again.
                boolean handled = false;
                Uri lastLoaded = Uri.parse(lastLoadedUrl);
                if (lastLoaded != null) {
                    String scheme = lastLoaded.getScheme();
                    if ("mivorio".equals(scheme)
                        || "tel".equals(scheme)
                        || "mailto".equals(scheme)
                        || "geo".equals(scheme)
                        || "market".equals(scheme)
                        || "vnd.youtube".equals(scheme)
                        || "sms".equals(scheme)
                        || "smsto".equals(scheme)) {
                        handled = true;
                    }
                }

                if (handled) {
                    handleUrl(view, lastLoaded);
                } else {
                    view.loadUrl(lastLoadedUrl);
                }

                return true;
            }

            // Any other URL is recorded and left to the WebView.
            lastLoadedUrl = targetUrl;
            return false;
        }

        /**
         * Records the target before trying, so lastLoadedUrl is updated even when no app is found.
         * Any exception from building or starting the intent shows a toast and returns false.
         */
        private boolean openExternal(Uri target, String urlScheme) {
            lastLoadedUrl = target.toString();
            try {
                Intent intent = IntentHelper.createIntent(target, urlScheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Context appContext = getApplicationContext();
                Toast.makeText(appContext, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Works like openExternal but builds a plain intent from the action and target. A resource
         * id of 0 suppresses the failure toast.
         */
        private boolean startIntent(String action, Uri target, int invalidSenderResource) {
            lastLoadedUrl = target.toString();
            try {
                Intent intent = new Intent(action, target);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // Ignore this
            }
            if (invalidSenderResource != 0) {
                Context appContext = getApplicationContext();
                Toast.makeText(appContext, invalidSenderResource, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl keeps pointing at the real page after the
            // error page replaces it.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            // Marks the load as running and swaps the refresh button for the progress view.
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the progress view by setting the action view straight to null;
            // updateRefreshItem is not used here.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }

            // Pushes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();
            // Clears the back history whenever the blank error page finishes, so onKeyDown's
            // canGoBack finds nothing to return to.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
            // The older error callback shares the same handling as the newer one.
            showErrorPage(view, failingUrl);
        }

        // On API 23+
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            // Only the failing URL is passed on; the error code is read but not used.
            final String failingUrl = request.getUrl().toString();
            final int errorCode = error.getErrorCode();
            showErrorPage(view, failingUrl);
        }

        private void showErrorPage(WebView view, final String failingUrl) {
            // Only a failure of the current page reacts; failures of other URLs, such as
            // sub-resources, are ignored. Loading about:blank leaves currentUrl unchanged because
            // onPageStarted does not record that URL.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // No dialog is built while the activity is paused or finishing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website101132.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // Retry reloads the page that failed, as held in currentUrl.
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

        @Override
        public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
            // Destroys the WebView and nulls the field. This is why lifecycle, menu and key
            // handlers all check webView for null. Returning true reports the crash as handled.
            if (Website101132.this.webView != null) {
                Website101132.this.webView.destroy();
                Website101132.this.webView = null;
            }
            return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Keeps the refresh item for the page callbacks. If a load is already running, the spinner
        // is shown straight away.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Replaces the refresh icon with the progress layout, and does nothing before the menu exists.
     */
    protected final void updateRefreshItem() {
        MenuItem refresh = refreshItem;
        if (refresh != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refresh, R.layout.refresh_progress);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            if (webView != null) {
                // Prefers reloading currentUrl, so that after an error page the real page is
                // fetched rather than about:blank.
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
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the WebView through reflection and starts cookie syncing before marking the
        // activity as resumed.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");

        // Cookie syncing runs only while the activity is in the foreground.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        // Destroys the WebView before the superclass teardown and nulls the field so later calls
        // skip it.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // The saved state is restored in onCreate only when the intent names no asset page.
            webView.saveState(outState);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history, and leaves the activity only when there is nothing
        // to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers the pending geolocation prompt only. The result counts as granted when the array
        // is non-empty and every entry is granted; for example, fine granted but coarse denied
        // gives false, and an empty array gives false.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            // Only location-based requests are handled here.
            boolean granted = (grantResults.length > 0);
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            // The final false means the origin's answer is not retained across prompts.
            geoCallback.invoke(geoOrigin, granted, false);
            // Cleared so that a later result with code 1 and no pending prompt goes to the
            // superclass instead.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
