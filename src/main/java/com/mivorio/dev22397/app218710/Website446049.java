/*
 * Shows one WebView screen and loads the bundled asset page named by an intent extra, the saved
 * WebView state, or a start page from string resources, in that order of preference. Two inner
 * clients steer the view: the chrome client answers storage quota and geolocation prompts, and
 * geolocation prompts become runtime permission requests whose answer arrives in
 * onRequestPermissionsResult through the pending callback and origin fields. The view client sends
 * each navigation to the WebView or to an outside app and tracks currentUrl and the loading flag,
 * which the refresh menu item shows. Lifecycle callbacks forward pause and resume to the WebView
 * and to cookie syncing, and isResumed decides whether a load-error dialog may appear.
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
 * The inner client classes read and write this activity's fields directly, so currentUrl,
 * isPageLoading, refreshItem and the pending geolocation pair are shared between the WebView
 * callbacks and the activity lifecycle methods.
 */
public class Website446049 extends MivorioActivity {
    /**
     * The last URL whose load started, except about:blank; refresh, Retry and the main-page error
     * check all use it, and it is null until the first page starts.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; showLoadError shows its dialog only while this is set.
     */
    private boolean isResumed;
    /**
     * A value of -1 means the theme is not yet resolved, and onCreate then resolves it once.
     */
    int themeId = -1;
    private int savedIndex = -1;
    /**
     * Never reassigned in this class, so the sms/smsto branch in routeUrl always runs and the
     * generic external-app branch is never reached.
     */
    private boolean externalOpenEnabled = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so that a menu built in the middle of a
     * load can still show the progress view.
     */
    private boolean isPageLoading = false;
    /**
     * Turns on the WebView geolocation setting in onCreate; when false, the chrome client denies
     * every prompt at once.
     */
    private boolean geolocationEnabled = true;
    /**
     * One switch for five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Set while a runtime permission request or a rationale dialog is pending, and consumed and
     * cleared in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingOrigin = null;
    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static ParentChecker parentChecker = new ParentChecker();
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, which is why both the start and the stop of the
     * progress view check it first.
     */
    MenuItem refreshItem;

    // Calls a WebView lifecycle method by name, ignoring it if unavailable
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public no-argument methods. An exception thrown inside the
                // invoked method arrives wrapped in InvocationTargetException and is dropped along
                // with lookup failures, so callers get no signal in either case.
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    /**
     * Swaps the refresh item's icon for a progress layout; onPageFinished undoes this by setting
     * the action view back to null.
     */
    protected final void startLoadingAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    final class AppWebChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(
                String url,
                String databaseIdentifier,
                long currentQuota,
                long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size and ignores the current quota: an estimate of 5 MB
            // yields a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The third argument of invoke is false in every branch, so WebView never remembers
            // the decision and asks again on the next prompt.
            if (geolocationEnabled) {
                //check if location permissions have already been granted
                if (ContextCompat.checkSelfPermission(Website446049.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website446049.this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The pair is kept so the asynchronous permission result, or the dialog
                    // buttons, can answer this prompt later.
                    pendingLocationCallback = callback;
                    pendingOrigin = origin;
                    // When neither permission needs a rationale, the request goes straight to the
                    // system; otherwise the rationale dialog comes first and its OK button makes
                    // the same request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website446049.this, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Website446049.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website446049.this, locationPermissions, 1);
                    } else {
                        String rationale = getString(R.string.location_permission_request);
                        // Display UI and wait for user interaction
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website446049.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the origin but leaves the pending fields
                                        // set, because no permission result will follow.
                                        pendingLocationCallback.invoke(pendingOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or an outside tap counts as a
                                // denial, just like Cancel.
                                pendingLocationCallback.invoke(pendingOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Website446049.this)
                                .setMessage(rationale)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    final class AppWebViewClient extends WebViewClient {
        /**
         * The last URL this client routed or sent to an outside app. The about:blank branch of
         * routeUrl replays it, and it starts empty.
         */
        String lastLoadedUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            isPageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            // about:blank is loaded by showLoadError; clearing history here makes canGoBack false,
            // so the back key falls through to the activity.
            if (url.equals("about:blank")) view.clearHistory();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl on the page that failed, so Refresh and Retry
            // reload that page rather than the blank one.
            if (!url.equals("about:blank")) currentUrl = url;
            isPageLoading = true;
            startLoadingAnimation();
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer WebView versions call this overload, and the string overload below covers
            // older ones; both share routeUrl.
            return routeUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and the navigation is swallowed by returning true.
            if (url != null && !url.equals("")) {
                return routeUrl(view, Uri.parse(url));
            } else {
                lastLoadedUrl = url;
                return true;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returns true when the navigation is handled here and the WebView must not load it, and
         * false to let the WebView load it. The checks run in a fixed order: app URIs, the tel,
         * sms, mailto, geo, market and vnd.youtube schemes, then the external branch, the asset
         * URL, about:blank and finally the default.
         */
        private boolean routeUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlStr = uri.toString();

            if (UriUtils.isAppUri(uri)) {
                // A toast reports the failure, and true is still returned, so the WebView never
                // tries to load the app URI itself.
                if (!IntentHelper.openUri(Website446049.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;
            } else {
                // check for URI schemes which should always open in an external app
                if ("tel".equals(scheme)) {
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call.
                    launchViewIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                    return true;
                } else if (!externalOpenEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
                    return true;
                } else if ("mailto".equals(scheme)) {
                    launchViewIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                } else if ("geo".equals(scheme)) {
                    launchViewIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                } else if ("market".equals(scheme)) {
                    launchViewIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                } else if ("vnd.youtube".equals(scheme)) {
                    launchViewIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                } else if (externalOpenEnabled) {
                    Uri launchUri = null;
                    String launchUrl = null;
                    try {
                        if (UriUtils.isWebUri(uri)) {
                            lastLoadedUrl = urlStr;
                            return false;
                        }
                        launchUri = IntentFactory.toExternalUri(uri);
                        launchUrl = launchUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), launchUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastLoadedUrl = launchUrl;
                        return true;
                    } catch (Exception e) {
                    }

                    // The toast depends on how far the try block got: if launchUri was built
                    // before the failure, that URI is shown and recorded, and true is returned.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (launchUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(launchUri)), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = launchUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }

                    lastLoadedUrl = urlStr;
                    return true;
                } else if ("file:///android_asset/webkit/".equals(urlStr)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(urlStr)) {
                    boolean handleLastUrl = false;
                    Uri lastUri = Uri.parse(lastLoadedUrl);
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        handleLastUrl = "mivorio".equals(lastScheme) ||
                                "tel".equals(lastScheme) ||
                                "mailto".equals(lastScheme) ||
                                "geo".equals(lastScheme) ||
                                "market".equals(lastScheme) ||
                                "vnd.youtube".equals(lastScheme) ||
                                "sms".equals(lastScheme) ||
                                "smsto".equals(lastScheme);
                    }
                    if (handleLastUrl) {
                        // The result of the nested routeUrl call is ignored, and this branch
                        // always returns true.
                        routeUrl(view, lastUri);
                    } else {
                        view.loadUrl(lastLoadedUrl);
                    }
                    return true;
                } else {
                    // Default case: the URL is recorded and the WebView loads it itself.
                    lastLoadedUrl = urlStr;
                    return false;
                }
            }
        }

        /**
         * lastLoadedUrl is updated before the launch, so a failed launch still changes it. An
         * error resource id of 0 suppresses the toast, and callers ignore the boolean result.
         */
        private boolean launchViewIntent(String action, Uri uri, int errorMessageResId) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageResId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same pattern as launchViewIntent, but IntentHelper builds the intent from the URI and
         * its scheme, and any failure shows the generic no-app toast.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Both error overloads funnel into showLoadError with the failing URL as a string.
            showLoadError(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showLoadError(view, failingUrl);
        }

        private void showLoadError(WebView view, String failingUrl) {
            // Only errors for the main page matter; a failing image or script has a different URL
            // and returns here without a change.
            if (currentUrl == null || !currentUrl.equals(failingUrl)) return;
            // The blank page replaces the WebView's error page, and onPageStarted leaves
            // currentUrl alone for it, so Retry can reload the failed page.
            view.loadUrl("about:blank");
            // The dialog is skipped when the activity is not in the foreground or is finishing, so
            // it is never attached to a window that is going away.
            if (!isResumed || isFinishing()) return;
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website446049.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (currentUrl != null) {
                        view.loadUrl(currentUrl);
                    }
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            // Returning true reports the lost renderer as handled, so the app keeps running. The
            // destroyed WebView is replaced by null, and the other webView uses in this class
            // check for null.
            return true;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website446049_activity_title);
    }    
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }  
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker, passing this activity and a fixed style key.
        return parentChecker.isReachable(this, "material");
    }    
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    } 

    @Override
    public void onBackPressed()
    {
        // The back key first reaches onKeyDown, which navigates the WebView history; this runs
        // only when there is no history to go back to.
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is resolved after super.onCreate, and only when it was not already set.
        super.onCreate(savedInstanceState);

        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Website446049_activity_title);

        // CookieSyncManager must exist before onPageFinished, onPause and onResume call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are attached before any load starts, so the first navigation already goes
        // through routeUrl and the page-state tracking.
        webView.setWebChromeClient(new AppWebChromeClient());

        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        //enable database
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name under the app's private data directory.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);

        webView.getSettings().setDomStorageEnabled(true);

        // From API 21 on, mixed HTTP content on HTTPS pages is allowed in compatibility mode, and
        // third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // The on-screen zoom buttons are always hidden, so when zoomEnabled is set, zooming is by
        // pinch only.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            // A download is first offered to any app that views the URL with its MIME type; if
            // none exists, IntentHelper opens the URL, and a toast appears only when that also
            // finds no app.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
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
        // getStringExtra returns null when the extra is absent, so both null and empty strings
        // fall through to the later choices.
        if (navigationPage != null && !navigationPage.equals("")) {
            webView.loadUrl("file:///android_asset/Website446049" + navigationPage);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            String startPage = getString(R.string.Website446049_webview_content);
            webView.loadUrl(startPage);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // If the menu is built while a page is still loading, the progress view is restored here,
        // because onPageStarted found refreshItem still null.
        if (isPageLoading) {
            startLoadingAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed and set to null before super.onDestroy, so later null checks
        // skip it.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history, and the activity handles the key only when no
        // earlier page exists.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // currentUrl is reloaded instead of calling reload, because after an error the
                // WebView holds about:blank while currentUrl still names the failed page.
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
        // Pauses the WebView through reflection, stops cookie syncing, and marks the activity as
        // not resumed so no error dialog appears.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 matches the chrome client's request, and the prompt counts only if a callback is
        // still pending.
        if (requestCode == 1 && pendingLocationCallback != null && pendingOrigin != null) {
            boolean allowed = false;
            // Every permission must be granted. An empty result array, as happens when the request
            // is interrupted, counts as a denial: for example, results {GRANTED, DENIED} deny the
            // origin.
            if (grantResults.length > 0) {
                allowed = true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }
            pendingLocationCallback.invoke(pendingOrigin, allowed, false);
            // The pending fields are cleared so that a later result cannot answer the same prompt
            // twice.
            pendingLocationCallback = null;
            pendingOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and allows error dialogs
        // again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (webView != null) {
            // The saved state is restored in onCreate only when no navigation extra is present.
            webView.saveState(state);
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
}
