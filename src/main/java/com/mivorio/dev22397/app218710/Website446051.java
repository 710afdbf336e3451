/*
 * Runs one WebView screen that loads a bundled asset page named by the launching intent, else a
 * saved state, else a default URL from resources. WebPageClient.handleUrl sends non-web schemes to
 * other apps through intents and lets ordinary pages load in place. WebChromePageClient answers
 * page location prompts, parking the WebView callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it under request code 1. Page start and finish events share
 * the loading flag and the refresh item's progress view. currentUrl and lastRequestedUrl let the
 * error dialog, the refresh item and about:blank replays reload the right page.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Website446051 extends MivorioActivity {
    WebView webView;
    MenuItem refreshMenuItem;
    /**
     * Set true in onResume and false in onPause; showConnectionError only shows its dialog while
     * this is true.
     */
    private boolean resumed;
    /**
     * Last URL passed to onPageStarted other than about:blank, so it still names the real page
     * after an error has swapped in a blank one.
     */
    private String currentUrl;

    /**
     * Nothing in this class assigns it, so it stays false. In that state sms and smsto links go to
     * startExternalIntent, and handleUrl skips the general external-scheme branch.
     */
    private boolean externalSchemeHandling = false;

    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it to restore the
     * spinner when the menu is built mid-load.
     */
    private boolean loading = false;

    private boolean geolocationEnabled = true;
    private boolean zoomEnabled = true;

    /**
     * Pending location prompt, kept until a dialog button or the permission result answers it;
     * onRequestPermissionsResult clears both afterwards.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Fine and coarse location are requested together, and the result counts as granted only if
     * every entry is granted.
     */
    private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Returns false if the page path contains a parent-directory segment.
    private static boolean isAssetPagePath(String page) {
        // Decoding first means encoded and backslash forms are caught too, e.g. "/a%2F..%2Fb"
        // becomes "/a/../b" and "\..\x" becomes "/../x".
        String path = Uri.decode(page).replace('\\', '/');
        // Query and fragment markers also split, so "/a/..?q" gives segments "", "a", "..", "q"
        // and is rejected.
        for (String segment : path.split("[/?#]")) {
            if ("..".equals(segment)) return false;
        }
        return true;
    }

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String name) {
        // Reflection lets the call go ahead by name. A missing method, denied access or an
        // exception thrown inside are all swallowed, so the lifecycle method that called this
        // keeps running.
        if (webView != null) {
	    try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
	    } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
	}
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website446051_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }
    
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 marks the theme as not yet resolved; onCreate resolves it once.
     */
    int themeId = -1;
    
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
    
        @Override
        public void onBackPressed() {
	    super.onBackPressed();
        }

    /**
     * Static, so every instance of this activity shares one checker.
     */
    static private ParentChecker navigationHelper = new ParentChecker();

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only resolved when still -1, so a value already set is kept.
        if (themeId == -1) themeId = ThemeResolver.resolve(this);
        setToolbarTitle(R.string.Website446051_activity_title);
        // CookieSyncManager.getInstance, used in onPause, onResume and onPageFinished, needs this
        // instance to exist first.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        
        webView.setWebChromeClient(new WebChromePageClient());
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        
        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Databases go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings are API 21 calls, hence the version
        // check.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden; every zoom-related
        // setting follows zoomEnabled.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to another app as a view intent with the URL and MIME type. If no
        // app matches, the URL goes to IntentHelper.openUrl, and if that also finds nothing, a
        // toast is shown.
        webView.setDownloadListener(new DownloadListener() { public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException noBrowser) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                } 
                }                                        
            }                                        
        );
        // Start page order: a non-empty intent extra that passes isAssetPagePath, then saved
        // state, then the default URL resource.
        String startPage = "";
        Intent i = getIntent();
        if (i != null) {
            startPage = i.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
        }
        if ((startPage != null) && (!startPage.equals("")) && isAssetPagePath(startPage)) {
            String uri = "file:///android_asset/Website446051" + startPage;
            webView.loadUrl(uri);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website446051_webview_content));
        }  
    }
    
    final class WebChromePageClient extends WebChromeClient {
        public void onExceededDatabaseQuota(String url, String databaseId, long currentSize, long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the space asked for, e.g. a 5 MB need raises the quota to 10 MB.
            long newSize = spaceNeeded * 2;
            quotaUpdater.updateQuota(newSize);
        }

        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // With both permissions already held, the origin is allowed at once; the false
                // last argument asks WebView not to remember the choice.
                if (ContextCompat.checkSelfPermission(Website446051.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Website446051.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    callback.invoke(origin, true, false);

                } else {
                    // Stored so the answer can be given later from the dialog or the permission
                    // result.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // When the system says a rationale is due, a dialog explains first. OK
                    // requests the permissions, while Cancel or dismissing the dialog denies the
                    // origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website446051.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Website446051.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String description = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website446051.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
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
                        AlertDialog.Builder builder = new AlertDialog.Builder(Website446051.this);
                        builder.setMessage(description).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();

                    } else {
                        // The answer arrives in onRequestPermissionsResult under request code 1.
                        ActivityCompat.requestPermissions(Website446051.this, locationPermissions, 1);
                    }
                }


            } else {
                // With geolocation switched off, every origin is denied.
                callback.invoke(origin, false, false);
            }
        }
    }
    
    final class WebPageClient extends WebViewClient {
        /**
         * URL most recently routed through this client, whether loaded or sent to another app; the
         * about:blank branch of handleUrl replays it.
         */
        private String lastRequestedUrl = "";

        private void showConnectionError(final WebView view, String failingUrl) {
            // Only failures of the main page (currentUrl) react. The page is replaced with
            // about:blank, and the dialog is skipped when the activity is paused or finishing.
            if ((currentUrl != null) && (currentUrl.equals(failingUrl))) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website446051.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // currentUrl still names the failed page, because onPageStarted
                                // does not store about:blank.
                                if (currentUrl != null) view.loadUrl(currentUrl);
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
         * The URI is recorded before the attempt so an about:blank replay can retry it. Any
         * exception gives a toast, unless errorResource is 0, and a false result; handleUrl
         * reports the link as handled either way.
         */
        private boolean startActionIntent(String action, Uri uri, int errorResource) {
                lastRequestedUrl = uri.toString();
                try {
                    Intent intent = new Intent(action, uri);
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    if (errorResource != 0) 
                        Toast.makeText(getApplicationContext(), errorResource, Toast.LENGTH_SHORT).show();
                    return false;
                }
        }
        
        /**
         * Works like startActionIntent, but IntentHelper builds the intent from the scheme, and a
         * failure always shows the generic toast.
         */
        private boolean startExternalIntent(Uri uri, String scheme) {
                lastRequestedUrl = uri.toString();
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
         * True means the link was dealt with here and WebView must not load it; false lets WebView
         * load it. Branch order matters: app URIs first, then the fixed schemes, then the
         * external-handling catch-all, then about:blank, then normal loading.
         */
        private boolean handleUrl(WebView view, Uri inputUri) {

            String scheme = inputUri.getScheme();
            String url = inputUri.toString();
            Uri convertedUri = null;
            String convertedUrl = null;

            if (UriUtils.isAppUri(inputUri)) {
                if (!IntentHelper.openUri(Website446051.this, inputUri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(inputUri)), Toast.LENGTH_SHORT).show();
                }
                lastRequestedUrl = inputUri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links open the dialer with the number filled in rather than placing a call.
                startActionIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(inputUri), 5432), R.string.dialer_not_available);
                return true;
            } else if (((!externalSchemeHandling) && (("sms".equals(scheme) || "smsto".equals(scheme))))) {
                startExternalIntent(IntentFactory.buildUri(inputUri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(inputUri,5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(inputUri,5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(inputUri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(inputUri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalSchemeHandling) {
                try {
                    if (UriUtils.isWebUri(inputUri)) {
                        lastRequestedUrl = url;
                        return false;
                    }
                    convertedUri = IntentFactory.toExternalUri(inputUri);
                    convertedUrl = convertedUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), convertedUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastRequestedUrl = convertedUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isWebUri(inputUri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(inputUri))), Toast.LENGTH_SHORT).show();
                    } else if (convertedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(convertedUri)), Toast.LENGTH_SHORT).show();
                        lastRequestedUrl = convertedUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(inputUri)), Toast.LENGTH_SHORT).show();
                    }
                    lastRequestedUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Replays the last request: external schemes are handled again, anything else is reloaded.
                Uri lastUri = Uri.parse(lastRequestedUrl);
                boolean lastRequestIsExternal = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    lastRequestIsExternal = "mivorio".equals(lastScheme) || 
                                            "tel".equals(lastScheme) ||
                                            "mailto".equals(lastScheme) ||
                                            "geo".equals(lastScheme) ||
                                            "market".equals(lastScheme) ||
                                            "vnd.youtube".equals(lastScheme) ||
                                            "sms".equals(lastScheme) ||
                                            "smsto".equals(lastScheme);
                }    
                // Replays the last link. For example, if a tel link came just before, the dialer
                // opens again; an ordinary page is loaded afresh.
                if (lastRequestIsExternal) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastRequestedUrl);
                }
                return true;
            } else {
                // An ordinary link is recorded and loaded by WebView.
                lastRequestedUrl = url;
                return false;
            }
        }

        @Override
        public void onLoadResource (WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading state and spinner, then flushes cookies.
            loading = false;
            if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, null);
            CookieSyncManager.getInstance().sync();
            // Clearing history once the blank page finishes leaves canGoBack false, so the back
            // key closes the screen rather than stepping through the failed page.
            if (url.equals("about:blank")) view.clearHistory();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps Retry and refresh aimed at the real page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer WebViews call this request-based form, older ones the String form below; both
            // route through handleUrl.
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked and recorded as the last request.
            if ((url == null) || (url.equals(""))) {
                lastRequestedUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
            error.getErrorCode();
            // Both error callbacks pass the failing URL to showConnectionError, which ignores
            // subresource failures.
            showConnectionError(view, req.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        
        @TargetApi(Build.VERSION_CODES.O)
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true reports the crash as handled so the app keeps running; the WebView is
            // destroyed and nulled, which is why later code checks webView for null.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
        
    }

    protected void startRefreshAnimation () {
        // Swaps the refresh icon for the progress layout; onPageFinished clears it with a null
        // action view.
        if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The menu can be built after a load has begun, so the spinner is restored from loading.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override 
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) { 
                    // Reloads the last real page, falling back to reload() before any page has
                    // started.
                    if (currentUrl != null) webView.loadUrl(currentUrl);
                    else webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's history first and only leaves the screen when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) { 
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, which comes from a cancelled request, counts as denied. Any
        // denied entry also denies: [GRANTED, DENIED] gives false. Clearing the fields stops a
        // second answer to the same prompt.
        if ((requestCode == 1) && (geoCallback != null) && (geoOrigin != null)) {
            boolean granted = true;
            if (grantResults.length > 0) {
                for (int grant : grantResults) {
                    if (grant != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate restores this state only when no valid start-page extra is present.
        if (webView != null) webView.saveState(outState);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before super.onDestroy and nulled so no later call reaches it.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses page work and stops cookie syncing; onResume reverses both and sets resumed
        // again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // WebView resumes before cookie syncing restarts, and resumed becomes true so
        // connection-error dialogs may appear again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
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
