/*
 * Shows web content in a WebView with JavaScript, DOM and database storage, zoom and geolocation
 * turned on. onCreate sets up the view, installs the two client classes defined here, and loads
 * one of three things: an asset page named by an intent extra, the saved back/forward state, or a
 * URL from resources. The view client sends every navigation through handleUrlOverride, which
 * hands some schemes to other apps and records lastUrl. onPageStarted and onPageFinished keep
 * currentUrl and the loading flag, and these drive the refresh spinner. Lifecycle callbacks pause
 * and resume the WebView and cookie syncing, while geolocation prompts wait in two pending fields
 * until onRequestPermissionsResult answers them.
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

public class Website209222
extends MivorioActivity
{
    /**
     * -1 means no theme has been resolved yet. onCreate asks ThemeResolver only while the value is
     * still -1, so a theme set earlier is kept.
     */
    int themeId;
    WebView webView;
    MenuItem refreshItem;

    /**
     * One checker is shared by every instance of this activity. It is built once in the static
     * block below and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker;

    /**
     * Holds the URL of the last page that started loading, skipping about:blank. Refresh and the
     * offline dialog's Retry reload it, and showOfflineDialog compares against it to tell
     * main-page failures from others.
     */
    private String currentUrl;

    /**
     * When false, sms and smsto links go to launchExternal and ordinary URLs fall through to the
     * WebView. When true, the internal-intent branch of handleUrlOverride takes over every URL not
     * caught by the earlier scheme checks.
     */
    private boolean internalSchemes = false;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website209222_activity_title);
    }

    /**
     * Read both in onCreate and in onGeolocationPermissionsShowPrompt. When false, every origin's
     * location request is denied at once.
     */
    private boolean geolocationEnabled = true;

    private boolean zoomEnabled = true; // allow zooming the webview content

    static
    {
        parentChecker = new MivorioActivity.ParentChecker();
    }

    public Website209222()
    {
        themeId = -1;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Resolve the theme only if no constructor or subclass has set one already.
        if (themeId == -1)
            themeId = ThemeResolver.resolve(this);

        setToolbarTitle(R.string.Website209222_activity_title);

        // CookieSyncManager.getInstance throws IllegalStateException unless createInstance has run
        // first, and onPause, onResume and onPageFinished all call getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are installed before any loadUrl below, so the very first navigation
        // already goes through handleUrlOverride and the error handling.
        webView.setWebChromeClient(new AppWebChromeClient());
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        // Enable local storage
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the app-private path, e.g. "/data/data/" + package name + "/databases/", for
        // WebView's database storage.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= 21)
        {
            // Only on API 21 and later: compatibility mode lets an HTTPS page load some HTTP
            // subresources, and this view accepts third-party cookies.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // zoomEnabled drives five settings together. Display controls are always hidden, so
        // zooming is by pinch only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads open in a viewer chosen by URL and MIME type. If no activity matches, the URL
        // goes to IntentHelper.openUrl, and if that also finds no handler a toast is shown.
        webView.setDownloadListener(new DownloadListener()
        {

            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength)
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try
                {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e)
                {
                    try
                    {
                        IntentHelper.openUrl(webView.getContext(), url);
                    }
                    catch (ActivityNotFoundException noBrowser)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String targetPage = "";
        Intent intent = this.getIntent();
        if (intent != null)
        {
            // A missing extra gives null, and that is handled just below the same way as an empty
            // string.
            targetPage = intent.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
        }

        if (targetPage == null || targetPage.equals(""))
        {
            // Try saved instance state
            if (savedInstanceState != null)
            {
                // Rebuilds the back/forward list that onSaveInstanceState wrote into the bundle.
                webView.restoreState(savedInstanceState);
            }
            else
            {
                String url = getString(R.string.Website209222_webview_content);
                webView.loadUrl(url);
            }
        }
        else
        {
            String url = "file:///android_asset/Website209222" + targetPage;
            webView.loadUrl(url);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item is kept so the page callbacks can swap its action view. If a page is already
        // loading when the menu is built, the spinner is applied at once.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading)
        {
            refreshMenuIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Replaces the refresh item with a progress layout, and onPageFinished puts the plain item
     * back by clearing the action view. The null check matters because onPageStarted can fire
     * before the menu exists.
     */
    protected final void refreshMenuIcon()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
    }

    @Override
    public void onDestroy()
    {
        // The WebView is destroyed and the field cleared. Every later use of webView in this class
        // checks for null, so calls arriving after this point do nothing.
        if (webView != null)
        {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first steps back through WebView history. Only when no history is left does the
        // activity's own handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("unused")
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        if (id == R.id.refresh)
        {
            if (webView != null)
            {
                // Loading currentUrl, not reload(), matters after an error: the view then shows
                // about:blank, but currentUrl still holds the page that failed, so refresh retries
                // that page.
                if (currentUrl != null)
                    webView.loadUrl(currentUrl);
                else
                    webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("unused")
    @Override
    public void onPause()
    {
        super.onPause();
        // Called by name through invokeWebViewMethod, which does nothing if the method is missing
        // or throws.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Once this is false, showOfflineDialog will not open a dialog while the activity is
        // paused.
        resumed = false;
    }

    /**
     * Fine and coarse location are always requested together, with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions =
    {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Filled in when a geolocation prompt needs a runtime permission. They are answered and
     * cleared in onRequestPermissionsResult, and read by the rationale dialog's deny paths.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 1 with a pending prompt is handled here. Every other result goes to
        // the superclass.
        if (requestCode == 1
            && pendingLocationCallback != null
            && pendingLocationOrigin != null)
        {
            // Starts false so an empty results array, as from an interrupted request, denies
            // access. With {GRANTED, DENIED} the loop stops at the second entry and the result is
            // false.
            boolean allGranted = false;

            if (grantResults.length > 0)
            {
                allGranted = true;
                for (int result : grantResults)
                    if (result != PackageManager.PERMISSION_GRANTED)
                    {
                        allGranted = false;
                        break;
                    }
            }

            // The last argument, false, means the answer is not kept, so the WebView asks again on
            // the origin's next request.
            pendingLocationCallback.invoke(pendingLocationOrigin, allGranted, false);
            pendingLocationCallback = null;
            pendingLocationOrigin = null;
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //
    // Invoke a WebView method by name via reflection, ignoring failures
    //
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try
            {
                // getMethod with no parameter types finds only public methods that take no
                // arguments.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException ignored)
            {
            }
            catch (IllegalAccessException ignored)
            {
            }
            catch (InvocationTargetException ignored)
            {
            }
        }
    }

    /**
     * True between onResume and onPause. It keeps showOfflineDialog from showing a dialog while
     * the activity is not in the foreground.
     */
    private boolean resumed;

    @SuppressWarnings("unused")
    @Override
    public void onResume()
    {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Writes the WebView history into the bundle that onCreate later passes to restoreState.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    private int pendingState = -1;

    /**
     * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it to show the
     * spinner if the menu is built in the middle of a load.
     */
    private boolean loading = false;

    final class AppWebChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size, e.g. an estimate of 5 MB gets a 10 MB quota,
            // whatever the current quota is.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                // Location is allowed without asking only when both fine and coarse permissions
                // are already granted.
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website209222.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)
                    && (android.support.v4.content.ContextCompat.checkSelfPermission(Website209222.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED))
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // The callback and origin are parked here because the answer comes back later,
                    // in onRequestPermissionsResult or in the dialog handlers.
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;
                    // OK starts the system permission request, and Cancel denies the parked origin
                    // straight away.
                    DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website209222.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    // If neither permission needs a rationale, the system request runs directly.
                    // Otherwise an explanation dialog is shown first.
                    if (!(ActivityCompat.shouldShowRequestPermissionRationale(Website209222.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Website209222.this, Manifest.permission.ACCESS_COARSE_LOCATION)))
                    {
                        ActivityCompat.requestPermissions(Website209222.this, locationPermissions, 1);
                    }
                    else
                        new android.support.v7.app.AlertDialog.Builder(Website209222.this)
                            .setMessage(getString(R.string.location_permission_request))
                            .setPositiveButton(android.R.string.ok, clickHandler)
                            .setNegativeButton(android.R.string.cancel, clickHandler)
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    // Dismissing the dialog with Back denies the request, just as
                                    // Cancel does.
                                    pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                }
                            }).create().show();
                }
            }
            else
                callback.invoke(origin, false, false);
        }
    }

    final class AppWebViewClient extends WebViewClient
    {

        /**
         * Holds the last URL that was handed to another app or allowed to load. The about:blank
         * branch of handleUrlOverride replays it.
         */
        String lastUrl = "";

        private void showOfflineDialog(final WebView view, final String url)
        {
            // Only a failure of the current main page replaces the content. Errors for other URLs,
            // such as subresources, are ignored.
            if (currentUrl != null && currentUrl.equals(url))
            {
                // When the network connection fails or DNS can't resolve the requested URL, the
                // WebView displays its generic "The web page could not be loaded" page.
                // We are overriding it with a friendlier "No Internet" message.
                view.loadUrl("about:blank");

                if (!resumed || isFinishing()) // Can't start dialog while saving!
                    return;

                android.support.v7.app.AlertDialog.Builder alertBox = new android.support.v7.app.AlertDialog.Builder(Website209222.this);

                alertBox.setTitle("No Internet connection");
                alertBox.setMessage("Please check your connection and try again.");
                // Retry reloads currentUrl. It still names the failed page because onPageStarted
                // skips about:blank.
                alertBox.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (currentUrl != null)
                        {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                alertBox.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                alertBox.create().show();
            }
        }

        /**
         * lastUrl is recorded before the attempt so an about:blank replay can retry it. Any
         * exception while building or starting the intent shows a toast and returns false.
         */
        private boolean launchExternal(Uri uri, String scheme)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception ex)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * An errorMessage of 0 means the failure stays silent, with no toast.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessage)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception ex)
            {
                if (errorMessage != 0)
                {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Returns true when the URL was handled here and the WebView must not load it, and false
         * to let the WebView load it. The checks run in order: app URIs, then fixed schemes, then
         * the internalSchemes branch, then the asset and about:blank special cases, and finally a
         * plain load.
         */
        private boolean handleUrlOverride(WebView view, Uri uri)
        {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // App URIs are always consumed. If opening fails, a toast shows the URI in display
            // form.
            if (UriUtils.isAppUri(uri))
            {
                if (!IntentHelper.openUri(Website209222.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            }

            // tel always goes to the dialer, whatever internalSchemes says. sms and smsto leave
            // the app only when internalSchemes is false.
            if ("tel".equals(scheme))
            {
                launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!internalSchemes &&
                       ("sms".equals(scheme) ||
                        "smsto".equals(scheme)))
            {
                launchExternal(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URIs still load in the WebView. Anything else is converted to an external URI
            // and opened outside the app, with a toast when no app can take it.
            if (internalSchemes)
            {
                // Try internal intents, and if that fails, show a toast about
                // no app being available.
                boolean handled = false;
                Uri externalUri = null;
                String externalUrl = null;
                try
                {
                    if (UriUtils.isWebUri(uri))
                    {
                        lastUrl = url;
                        return false;
                    }
                    // If the conversion throws, handled stays false and externalUri may stay null,
                    // so the toasts below decide what is shown.
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    handled = true;
                }
                catch (Exception ignored)
                {
                }
                try
                {
                    if (handled)
                    {
                        try
                        {
                            IntentHelper.openUrl(view.getContext(), externalUrl);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = externalUrl;
                        return true;
                    }
                }
                catch (Exception ignored)
                {
                }
                // Fallback when nothing opened. The toast uses the converted URI when there is
                // one, and otherwise the original.
                if (UriUtils.isWebUri(uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                else if (externalUri != null)
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = externalUrl;
                    return true;
                }
                else
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = url;
                return true;
            }

            // This exact asset URL loads in the WebView and leaves lastUrl unchanged.
            if ("file:///android_asset/webkit/".equals(url))
                return false;
            else if ("about:blank".equalsIgnoreCase(url))
            {
                // Restart interrupted navigation
                boolean hadScheme = false;
                final String lastUrl = this.lastUrl;
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null)
                {
                    final String lastScheme = lastUri.getScheme();
                    hadScheme =
                        "mivorio".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme);
                }
                if (hadScheme)
                    handleUrlOverride(view, lastUri);
                else
                    view.loadUrl(lastUrl);
                return true;
            }

            // Every other URL is recorded and loaded normally by the WebView.
            this.lastUrl = url;
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is blocked from loading and still recorded as lastUrl.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrlOverride(view, uri);
        }

        /**
         * The API 24 overload and the string overload both end in handleUrlOverride, so their
         * behaviour is the same.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return handleUrlOverride(view, request.getUrl());
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            error.getErrorCode();
            // Both error overloads pass the failing URL on. showOfflineDialog acts only if that
            // URL is the current page.
            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String url)
        {
            showOfflineDialog(view, url);
        }

        @Override
        public final void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public final void onPageFinished(WebView view, String url)
        {
            // Clears the loading state and puts the normal refresh item back in place of the
            // spinner.
            loading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

            // Writes the cookies gathered by this page to persistent storage.
            CookieSyncManager.getInstance().sync();

            // When a blank page finishes, such as the one loaded by showOfflineDialog, the history
            // is cleared so Back has nothing to step back through.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is not recorded, so currentUrl keeps naming the page that failed, for
            // refresh and Retry.
            if (!url.equals("about:blank"))
                currentUrl = url;

            loading = true;
            refreshMenuIcon();
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // The render process is gone; destroy the WebView instead of letting the app crash.
            if (webView != null)
            {
                webView.destroy();
                webView = null;
            }

            // Returning true tells the system the app has handled the lost renderer. The cleared
            // field makes later webView uses in this class do nothing.
            return true;
        }
    }
}
