/*
 * Hosts one WebView screen and sends link clicks for phone, SMS, mail, map, store and other
 * non-web schemes to other apps instead of loading them. The page shown is a bundled asset
 * sub-page named by an intent extra, saved WebView state, or a default content string.
 * ChromeClient links the WebView's geolocation prompts to Android runtime permissions, holding the
 * pending callback and origin in fields until onRequestPermissionsResult or a dialog answers them.
 * PageClient tracks the current page and the last handled URL, drives the loading flag and the
 * refresh-menu spinner, and replaces a failed main-page load with about:blank plus a retry dialog.
 * Lifecycle callbacks pass pause and resume to the WebView, toggle cookie syncing, save and
 * restore WebView state, and destroy the WebView on exit.
 */
package com.mivorio.dev22397.app218710;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Website209223 extends MivorioActivity
{
    /**
     * Starts at -1 as a marker for "not yet resolved"; onCreate replaces it with the resolved
     * theme.
     */
    int themeId = -1;

    WebView webView;

    /**
     * When true, any non-web scheme not matched earlier in handleUrl is converted and opened in
     * another app. When false, SMS schemes take the startExternalIntent path instead.
     */
    private boolean handleSchemesExternally = false;
    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so a
     * menu built in the middle of a load still shows the spinner.
     */
    private boolean loading = false;

    /**
     * Last URL that started loading, excluding about:blank. Refresh and the offline Retry button
     * use it, so they reload the real page rather than the blank placeholder.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the offline dialog is shown only while this is true.
     */
    private boolean resumed;
    private boolean geolocationEnabled = true;
    private boolean zoomEnabled = true;

    /**
     * Pending geolocation request, kept across the asynchronous permission request and cleared
     * once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Both location permissions are always requested together, with request code 1.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION  };

    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Calls a public no-argument WebView method by name through reflection. Lookup, access and
     * invocation failures are swallowed, and a null webView (for example after the render process
     * died) makes this a no-op.
     */
    private void invokeWebViewMethod(String method)
    {
        if(webView != null)
        {
            try
            {
                WebView.class.getMethod(method).invoke(webView);
            }
            catch(final NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
            {
            }
        }
    }

    final class ChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater updater)
        {
            // Each time the quota is exceeded, it grants twice the estimated size; an estimate of
            // 5 MB yields a 10 MB quota.
            updater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // Denies without retaining the decision, so the page can ask again later.
            if (!geolocationEnabled)
            {
                callback.invoke(origin, false, false);
                return;
            }

            // If both permissions are already held, it allows the request at once without
            // prompting; retain is false, so the WebView asks again on the next request.
            if (ContextCompat.checkSelfPermission(Website209223.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Website209223.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored before either branch because the answer comes later, from
            // onRequestPermissionsResult or from the dialog listeners.
            geoCallback = callback;
            geoOrigin = origin;
            // When no rationale is needed (a first request, or one the user has blocked), it
            // requests directly. Otherwise it explains the request in a dialog first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Website209223.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Website209223.this, Manifest.permission.ACCESS_COARSE_LOCATION))
            {
                ActivityCompat.requestPermissions(Website209223.this, locationPermissions, 1);
            }
            else
            {
                final String message = getString(R.string.location_permission_request);

                final DialogInterface.OnClickListener buttonClickHandler = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancel denies at once. OK starts the system request, whose result
                        // reaches onRequestPermissionsResult with code 1.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Website209223.this, locationPermissions, 1);
                                return;
                        }
                    }
                };

                // Dismissing the dialog with Back or an outside touch counts as a denial, so the
                // WebView's request is not left unanswered.
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(Website209223.this).setMessage(message).setPositiveButton(android.R.string.ok, buttonClickHandler).setNegativeButton(android.R.string.cancel, buttonClickHandler).setOnCancelListener(cancelListener).create().show();
            }
        }
    }

    final class PageClient extends WebViewClient
    {
        /**
         * Most recent URL this client handled or handed off. handleUrl uses it to recover when the
         * WebView navigates to about:blank.
         */
        String lastUrl = "";

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url)
        {
            // Non-empty URLs go through handleUrl. A null or empty URL is blocked by returning
            // true and is recorded as lastUrl.
            if(url != null && !url.equals(""))
            {
                return handleUrl(view, Uri.parse(url));
            }

            lastUrl = url;
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest req)
        {
            // Entry point for newer API levels; it uses the same routing as the string overload.
            return handleUrl(view, req.getUrl());
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
        {
            // about:blank is the placeholder that showOfflineDialog loads, so skipping it keeps
            // currentUrl pointing at the page to retry.
            if(!url.equals("about:blank"))
            {
                currentUrl = url;
            }

            // Shows the spinner; onPageFinished removes it.
            Website209223.this.loading = true;
            animateRefreshItem();
        }

        /**
         * Returns true when the WebView must not load the URI itself, either because it was handed
         * off or redirected, and false to let the WebView load it. Checks run in order: app URIs
         * come first, and tel, mailto, geo, market and the video scheme are launched whatever
         * handleSchemesExternally is set to.
         */
        private boolean handleUrl(final WebView view, final Uri uri)
        {
            final String scheme = uri.getScheme();
            String urlToLoad = uri.toString();

            // App URIs are opened through IntentHelper; on failure a toast shows the URI's display
            // form. In both cases the WebView does not load it.
            if (UriUtils.isAppUri(uri))
            {
                if(!IntentHelper.openUri(Website209223.this, uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                // Recorded so that a following about:blank navigation can reopen it.
                lastUrl = uri.toString();
                return true;
            }

            // Hand these schemes to external apps
            if("tel".equals(scheme))
            {
                // Converted to a dial URI and sent with ACTION_DIAL, which opens the dialer with
                // the number filled in but does not place the call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // Runs only when handleSchemesExternally is false; when it is true, SMS links fall
            // through to the generic external branch below.
            if(!handleSchemesExternally && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                startExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }

            if("mailto".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if("geo".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if("market".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if("vnd.youtube".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // In external mode, web URIs still load in the WebView (false). Any other URI is
            // converted by IntentFactory.toExternalUri and opened, and a missing handler produces
            // a toast.
            if(handleSchemesExternally)
            {
                Uri intentUri = null;
                String intentUrl = null;

                try
                {
                    // lastUrl is updated before returning false, so about:blank recovery can
                    // reload this page.
                    if (UriUtils.isWebUri(uri))
                    {
                        lastUrl = uri.toString();
                        return false;
                    }

                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();

                    try
                    {
                        IntentHelper.openUrl(view.getContext(), intentUrl);

                    }
                    catch(final ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = intentUrl;
                    return true;
                }
                catch(Exception e)
                {
                }

                // Reached only when something in the try block throws, other than the
                // ActivityNotFoundException caught inside. The message uses the formatted display
                // string for a web URI, the converted URI if conversion succeeded, and the raw URI
                // otherwise.
                String errorMessage;
                if (UriUtils.isWebUri(uri))
                {
                    errorMessage = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
                }
                else if (intentUri != null)
                {
                    // The conversion succeeded but opening it failed, so the converted URI is
                    // shown and recorded. It returns early because its toast is already shown.
                    errorMessage = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri));
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    lastUrl = intentUrl;
                    return true;
                }
                else
                {
                    errorMessage = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                }

                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                lastUrl = urlToLoad;
                return true;
            }

            // This exact asset folder URL is left for the WebView to load.
            if("file:///android_asset/webkit/".equals(urlToLoad))
            {
                return false;
            }

            // Blocks navigation to about:blank and recovers instead. If lastUrl has one of the
            // intercepted schemes (including the custom app scheme), handleUrl runs on it again
            // and relaunches the external app. Any other lastUrl, such as a plain web page, is
            // reloaded in the WebView.
            if("about:blank".equalsIgnoreCase(urlToLoad))
            {
                final Uri lastUri = Uri.parse(lastUrl);
                boolean interceptedScheme = false;

                if(lastUri != null)
                {
                    final String lastScheme = lastUri.getScheme();
                    interceptedScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }

                if (interceptedScheme)
                {
                    handleUrl(view, lastUri);
                }
                else
                {
                    view.loadUrl(lastUrl);
                }

                return true;
            }

            // An ordinary URL: it is recorded and the WebView loads it.
            lastUrl = urlToLoad;
            return false;
        }

        /**
         * Records lastUrl before trying, so about:blank recovery can relaunch this URI. Every
         * exception is caught, not only ActivityNotFoundException, and a toast is shown only for a
         * non-zero message resource.
         */
        private boolean launchIntent(final String action, final Uri uri, final int errorMessageRes)
        {
            lastUrl = uri.toString();

            try
            {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch(final Exception e)
            {
                if(errorMessageRes != 0)
                {
                    Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Works like launchIntent, but IntentHelper.createIntent builds the intent from the URI
         * and scheme, and any failure shows the generic no-app toast.
         */
        private boolean startExternalIntent(final Uri uri, final String scheme)
        {
            lastUrl = uri.toString();

            try
            {
                final Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (final Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public void onPageFinished(final WebView view, final String url)
        {
            // Clears the loading state, puts the plain refresh icon back by removing the progress
            // view, and flushes cookies to storage.
            Website209223.this.loading = false;
            if(refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();

            // Once the blank placeholder has loaded, clearing history stops Back from stepping
            // through the failed page and the placeholder.
            if(url.equals("about:blank"))
            {
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(final WebView view, String url)
        {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
        {
            // Legacy error callback. Both overloads go to showOfflineDialog, which acts only when
            // the failure is the current main page.
            showOfflineDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error)
        {
            final int errorCode = error.getErrorCode();
            showOfflineDialog(view, request.getUrl().toString());
        }

        /**
         * Destroys and nulls the WebView, and returns true to report that the crash was handled.
         * After that, the webView null checks make refresh, Back, save and pause/resume do
         * nothing.
         */
        @Override
        public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail)
        {
            if(webView != null)
            {
                webView.destroy();
                Website209223.this.webView = null;
            }

            return true;
        }

        /**
         * Acts only when the failing URL equals currentUrl, so failed subresources such as images
         * or scripts do not trigger it. It swaps in about:blank, then shows the dialog only while
         * the activity is resumed and not finishing. Retry reloads currentUrl, which the
         * placeholder did not overwrite.
         */
        private void showOfflineDialog(final WebView view, final String url)
        {
            if(currentUrl != null && currentUrl.equals(url))
            {
                view.loadUrl("about:blank");

                if(resumed && !isFinishing())
                {
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website209223.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            if (currentUrl != null)
                            {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return Website209223.this.getString(R.string.Website209223_activity_title);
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
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared static ParentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // themeId starts as -1, so this branch runs and resolves the theme.
        if (this.themeId == -1) {
            this.themeId = ThemeResolver.resolve(this);
        }

        this.setToolbarTitle(R.string.Website209223_activity_title);

        // Must be created before the getInstance calls in onPageFinished, onPause and onResume.
        final CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        // Both clients are installed before any loadUrl, so the first navigation is already routed
        // through them.
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // Database path sits under the app's private data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Lollipop and later: allows mixed content in compatibility mode and accepts
            // third-party cookies for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // A single flag controls zoom and wide-viewport layout; the on-screen zoom buttons stay
        // hidden while pinch zoom works.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to an app that handles the MIME type. If none exists, IntentHelper.openUrl
        // is tried, and if that also finds no handler a toast is shown.
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try
                {
                    startActivity(intent);
                }
                catch (final ActivityNotFoundException e)
                {
                    final WebView targetView = webView;
                    final Context context = targetView.getContext();
                    try
                    {
                        IntentHelper.openUrl(context, url);
                    }
                    catch (ActivityNotFoundException noBrowser)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        boolean loadingSubPage = false;
        String content = "";
        final Intent intent = getIntent();

        if (intent != null)
        {
            // getStringExtra returns null when the extra is absent; the check below handles that.
            content = intent.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
        }

        if (content != null && !content.equals(""))
        {
            loadingSubPage = true;
            content = "file:///android_asset/Website209223" + content;
        }
        else
        {
            content = getString(R.string.Website209223_webview_content);
        }

        if (loadingSubPage)
        {
            webView.loadUrl(content);
        }
        else if (savedInstanceState != null)
        {
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(content);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Kept for animateRefreshItem and onPageFinished. The menu may be built after a load has
        // already started, so the loading check puts the spinner back.
        refreshItem = menu.findItem(R.id.refresh);
        if(loading)
        {
            animateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        int itemId = item.getItemId();

        // Prefers currentUrl, so after the offline swap to about:blank a refresh reloads the real
        // page. reload() is used only when no page has started yet.
        if (itemId == R.id.refresh)
        {
            if(webView != null)
            {
                if(currentUrl != null)
                {
                    webView.loadUrl(currentUrl);
                }
                else
                {
                    webView.reload();
                }
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Null until the options menu is created; every user checks for null.
     */
    MenuItem refreshItem;

    /**
     * Replaces the refresh icon with the progress layout while a page loads.
     */
    protected final void animateRefreshItem()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(webView != null)
        {
            // Stored in the same bundle; onCreate restores it only when no sub-page extra was
            // given.
            webView.saveState(outState);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back moves through WebView history first and leaves the activity only when there is no
        // history.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Check if the key event was the Back button and if there's history
            if (webView != null && webView.canGoBack())
            {
                webView.goBack();

                return true;
            }
        }

        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Pauses the WebView and stops cookie syncing; clearing resumed stops the offline dialog
        // from showing while in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Mirrors onPause: resumes the WebView, restarts cookie syncing and allows the offline
        // dialog again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        // Destroyed before super.onDestroy and nulled, so any later guarded calls skip it.
        if (webView != null)
        {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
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

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // Only code 1 with a pending geolocation callback is handled here; every other result goes
        // to the superclass.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean granted = false;
        // An empty result array, as from an interrupted request, counts as a denial, and every
        // entry must be granted. Fine denied with coarse granted gives false.
        if (grantResults.length > 0)
        {
            granted = true;
            for (final int result : grantResults)
            {
                if (result != PackageManager.PERMISSION_GRANTED)
                {
                    granted = false;
                    break;
                }
            }
        }

        geoCallback.invoke(geoOrigin, granted, false);
        // Cleared so the same callback is not answered twice.
        geoCallback = null;
        geoOrigin = null;
    }
}
