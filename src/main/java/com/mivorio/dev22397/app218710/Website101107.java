/*
 * Hosts a WebView that shows one of three things: a bundled asset page named by an intent extra, a
 * restored saved state, or a start URL read from string resources. onCreate configures the WebView
 * settings. The lifecycle callbacks forward pause and resume to the WebView by reflection and
 * switch cookie syncing on and off. The WebViewClient records the last started page in
 * lastLoadedUrl, which the refresh menu and the error dialog's Retry both reuse, and pageLoading
 * and refreshItem let the refresh progress view appear whichever comes first, the menu or the page
 * load. Links with non-web schemes are routed to external apps, and currentUrl keeps the last
 * routed link so that an about:blank navigation can replay it. Geolocation prompts are either
 * answered at once or held in geoCallback and geoOrigin until onRequestPermissionsResult answers
 * them under request code 1.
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

public class Website101107 extends MivorioActivity {
    
    /**
     * Assigned in onCreate and set to null in onDestroy and onRenderProcessGone, so refresh, the
     * back key, state saving and the reflective lifecycle calls all check for null before using
     * it.
     */
    WebView webView;

    
    /**
     * -1 means not yet resolved; onCreate resolves it through ThemeResolver only while it still
     * holds -1.
     */
    int themeStyle = -1;
    private int spareIndex = -1;
    /**
     * When false, handleUrlOverride sends sms and smsto links to launchUriIntent and skips the
     * external-app branch. When true, that sms branch is skipped and any non-web URI that reaches
     * the external-app branch leaves the WebView.
     */
    private boolean openWithExternalApp = false;
    
    /**
     * Set for every started URL except about:blank, so after a load error swaps the page for
     * about:blank it still holds the failed URL for Retry and refresh.
     */
    private String lastLoadedUrl;
    /**
     * True from onPageStarted to onPageFinished; onCreateOptionsMenu reads it because the menu can
     * be created after a load has already begun.
     */
    private boolean pageLoading = false;
    /**
     * True only between onResume and onPause; handleLoadError shows its dialog only while this is
     * true.
     */
    private boolean resumed;
    
    /**
     * Read in onCreate to turn on WebView geolocation, and again in each prompt to decide whether
     * to deny at once.
     */
    private boolean geolocationEnabled = true;
    private boolean zoomEnabled = true;

    /**
     * Holds a geolocation prompt that is waiting on a runtime permission request;
     * onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Both permissions are requested together, and the result grants access only if every returned
     * result is granted.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Stays null until the options menu is created, so refreshMenuIcon and onPageFinished both
     * check it first.
     */
    MenuItem refreshItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (themeStyle == -1) {
            themeStyle = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Website101107_activity_title); 
                 
        
        // Creates the sync manager that onPause, onResume and onPageFinished later fetch with
        // getInstance, which requires createInstance to have run first.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView)findViewById(R.id.webView1);
        // The chrome client answers geolocation prompts and database quota requests.
        webView.setWebChromeClient(new CustomChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        } 
        
        webView.setWebViewClient(new CustomWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, so for package p the path is "/data/data/p/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie settings exist only from Lollipop on, hence
        // the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // Built-in zoom, zoom support, overview mode and wide viewport all follow zoomEnabled,
        // while the on-screen zoom buttons are always hidden so that only pinch zoom is offered.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
                
        // Downloads are handed to another app as ACTION_VIEW with the server's mime type. If no
        // app accepts that, the URL goes to IntentHelper.openUrl, and a toast is the last
        // fallback.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException noBrowser) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }           
        });
        // getStringExtra returns null when the extra is missing, which the check below treats the
        // same as an empty string.
        String page = "";
        Intent i = getIntent();
        if (i != null) {
            page = i.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")) {
            String path = "file:///android_asset/Website101107" + page;
            webView.loadUrl(path);
        } else {

            // Saved state is restored only when no page extra was given, so an extra wins over
            // saved state even when the activity is recreated.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website101107_webview_content));
            }

        }

    }

    protected String getActivityTitleForAnalytics() {return getString(R.string.Website101107_activity_title);}
    protected String getActivityTypeForAnalytics() { return "Website"; }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // If a load started before the menu existed, the progress view is put on the refresh item
        // here instead of in onPageStarted.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            refreshMenuIcon();
        } 
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onBackPressed() {        
        super.onBackPressed();
    }    
    
    @Override
    public void onPause() {
        super.onPause();
        // Called by name through reflection so a missing WebView method is skipped instead of
        // failing.
        invokeWebViewMethod("onPause");
        // Cookie syncing runs only while the activity is in the foreground; onResume starts it
        // again.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }
    
    @Override
    public void onResume() {
        super.onResume(); 
        invokeWebViewMethod("onResume"); 
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    } 
  
    
    @Override
    public void onDestroy() {        
        // Destroyed and set to null so that later callbacks see null and skip the WebView.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();                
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
 
    protected void setContentView() {
         setContentView(R.layout.webview_main);
    }
     
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {            
            case R.id.refresh:
                if (webView != null) {
                    // Loads lastLoadedUrl instead of calling reload because after a load error the
                    // WebView shows about:blank, and reloading that would only reload the blank
                    // page; reload is used only before any page has started.
                    if (lastLoadedUrl != null) {
                        webView.loadUrl(lastLoadedUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        
    }
    
    /**
     * Swaps the refresh item for the progress layout; onPageFinished restores it by setting the
     * action view back to null.
     */
    protected final void refreshMenuIcon() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }  
    }
    
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through WebView history and is passed to the activity only
        // when there is nothing to go back to, so onBackPressed runs only in that case.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);      
        }
    }
    
    

    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the key "material".
        return helper.isReachable(this, "material");
    }    
    
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Writes the WebView's history into the same bundle that onCreate hands to
            // restoreState.
            webView.saveState(outState);
        }
    }    
    
    
    
    // Calls a no-argument WebView method by name, ignoring failures.
    private void invokeWebViewMethod(String name) {
        // The if guards the whole try block, so nothing is invoked while webView is null.
        if (webView != null)
        try {
            // getMethod finds only public methods, inherited ones included, taking no arguments.
            Method method = WebView.class.getMethod(name);
            method.invoke(webView);
        } catch (NoSuchMethodException e) {

        } catch (IllegalAccessException e) {

        } catch (InvocationTargetException e) {

        }
    }
    

    /**
     * Answers geolocation prompts from web content, asking for runtime location permission when
     * needed, and grows database quotas on request.
     */
    class CustomChromeClient extends WebChromeClient {
        
        

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website101107.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Website101107.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    // Both permissions are already granted, so the origin is allowed at once
                    // without the choice being kept.
                    callback.invoke(origin, true, false);

                } else {                    
                
                    // Stored before any dialog or request, because the answer arrives later in a
                    // different callback.
                    geoCallback = callback;
                    geoOrigin = origin;
                    
                    // When the system says an explanation is due for either permission, a dialog
                    // is shown first and the request is made only after the user presses OK.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website101107.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website101107.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);
                        
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {

                                        // The result arrives in onRequestPermissionsResult, which
                                        // matches it through request code 1.
                                        ActivityCompat.requestPermissions(Website101107.this, locationPermissions, 1/*locationPermissionCode*/);                               
                                        return;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the pending origin directly without asking
                                        // the system.
                                        geoCallback.invoke(geoOrigin, false, false);                                   
                                        return;                               
                                }                            

                            }
                        };
                        
                        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog any other way also denies the origin.
                                geoCallback.invoke(geoOrigin, false, false);                            
                            }
                        };          

                        new android.support.v7.app.AlertDialog.Builder(Website101107.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(cl)
                                .create()
                                .show();                    

                    } else {

                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Website101107.this, locationPermissions, 1/*locationPermissionCode*/);


                    }                
                }
            } else {
                // Geolocation is turned off for this screen, so every prompt is denied without
                // retaining the choice.
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(
                       String url,
                       String databaseIdentifier, 
                       long currentQuota, 
                       long estimatedSize,
                       long totalUsedQuota,
                       WebStorage.QuotaUpdater quotaUpdater)
            {
              // Grants twice the estimated size; for example, an estimate of 5 MB gets a 10 MB
              // quota.
              quotaUpdater.updateQuota(estimatedSize * 2);
            }

    }
    
    
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Handles only request code 1 while a prompt is pending; any other result goes to the
        // superclass.
        if (requestCode == 1 /*locationPermissionCode*/ &&geoCallback != null && geoOrigin != null) {              

            boolean allow = false;

            // An empty result array, which is what an interrupted request returns, keeps allow
            // false. For example, [GRANTED, DENIED] also gives false, because every entry must be
            // granted.
            if (grantResults.length > 0) {
                allow = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            }

            geoCallback.invoke(geoOrigin, allow, false);
            // Cleared so that a later permission result cannot answer the same prompt again.
            geoCallback = null;
            geoOrigin = null;            
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }    
       
    /**
     * Tracks page loads for the refresh icon and error handling, and decides which links the
     * WebView loads itself and which go to other apps.
     */
    class CustomWebViewClient extends WebViewClient {
     
        /**
         * Holds the last URL routed by handleUrlOverride; it starts empty and is what an
         * about:blank navigation replays.
         */
        String currentUrl ="";       

        @Override 
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            } 
            CookieSyncManager.getInstance().sync();
            // about:blank is loaded after a load error, so clearing history here keeps the back
            // key from returning to the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps the failed URL available after the error page replaces
            // it.
            if (!url.equals("about:blank")) {
                lastLoadedUrl = url;
            }
            pageLoading = true;
            refreshMenuIcon();
        }
        
        @Override
        public void onLoadResource(WebView view, String url) {
            
        }
        
        private void handleLoadError(final WebView view, String failedUrl) {
            if (lastLoadedUrl!= null && lastLoadedUrl.equals(failedUrl)) {
                view.loadUrl("about:blank");
                // The dialog is shown only while the activity is resumed and not finishing, since
                // it needs a live window.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder ab = new android.support.v7.app.AlertDialog.Builder(Website101107.this);
                    ab.setTitle("No Internet connection");
                    ab.setMessage("Please check your connection and try again.");
                    ab.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reloads the URL that failed, which lastLoadedUrl still holds
                            // because about:blank never replaces it.
                            if (lastLoadedUrl != null) {
                                view.loadUrl(lastLoadedUrl);
                            }
                        }
                    });
                    ab.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                        
                    });
                    android.support.v7.app.AlertDialog ad = ab.create();
                    ad.show();
                }
            }
            
        }
        
        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failedUrl) {
            // The older error callback and the request-based one below both funnel the failing URL
            // into handleLoadError.
            handleLoadError(view, failedUrl);
        }
        
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {            
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());            
        }        
        
        
        @Override 
        public WebResourceResponse shouldInterceptRequest (final WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
        

        /**
         * Returning true reports the crash as handled, so the app keeps running. The WebView is
         * destroyed and set to null, which the null checks elsewhere then skip.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
        
        /**
         * Records the URI, lets IntentHelper build an intent for the given scheme and starts it.
         * Any exception ends in a toast, and the boolean result is ignored by handleUrlOverride.
         */
        private boolean launchUriIntent(Uri uri, String parsedScheme) {
            currentUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, parsedScheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }      
        }        
        
        /**
         * An errorMessage of 0 means a failure shows no toast; any other value is a string
         * resource to display.
         */
        private boolean startActionIntent(String action, Uri data, int errorMessage) {
            currentUrl = data.toString();
            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
        
        /**
         * Returning true stops the WebView from loading the URI and returning false lets it load.
         * The checks run in order: app URIs, tel, sms when not in external mode, mailto, geo,
         * market, vnd.youtube, external mode, the webkit asset URL, about:blank, and finally
         * ordinary loading.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            
            String scheme = uri.getScheme();
            String url = uri.toString();
            
            // App URIs are always consumed; a toast shows the URI's display form when IntentHelper
            // cannot open it.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openUri(Website101107.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT)
                            .show();
                }
                currentUrl = uri.toString();
                return true;
            }            
            
            if ("tel".equals(scheme)) {              
                
                // tel links open the dialer with the number filled in rather than placing a call.
                startActionIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }                   
            
            if (!openWithExternalApp) {
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {    
                    launchUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
                    return true;
                }
            }
            
            if ("mailto".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }   
            
            if ("geo".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
             }             
            
            if ("market".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }       
            
            if ("vnd.youtube".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }             
            
            // In external mode, web URIs still load in the WebView, while any other URI is
            // converted by IntentFactory and handed to IntentHelper.openUrl.
            if (openWithExternalApp) {
                Uri parsedUri = null;
                try {
                                                           
                    if (UriUtils.isWebUri(uri)) {
                        currentUrl = url;
                        return false;
                    }

                    parsedUri = IntentFactory.toExternalUri(uri);
                    url = parsedUri.toString();
                    
                    try {                    
                        IntentHelper.openUrl(view.getContext(), url);                    
                    } catch (ActivityNotFoundException es) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = url;
                    return true;
                } catch (Exception ex) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                            Toast.LENGTH_SHORT).show();
                    } else {
                        // A non-null parsedUri means the conversion succeeded before the failure,
                        // so the toast shows the converted form.
                        if (parsedUri != null) {                
                            Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                    UriUtils.toDisplayString(parsedUri)),
                                Toast.LENGTH_SHORT).show();
                            currentUrl = url;                    
                            return true;                    
                        } else {                
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.failed_to_open_url,
                                            UriUtils.toDisplayString(uri)),
                                    Toast.LENGTH_SHORT).show();
                        }       
                    }
                    currentUrl = url;                    
                    return true;                    
                }         
            }

            // This exact asset URL is left for the WebView to load itself.
            if ("file:///android_asset/webkit/".equals(url))  {                
                return false;
            }            

            // Instead of showing a blank page, the last routed URL is replayed. For example, if
            // currentUrl is "geo:0,0", its scheme is in the list, so it goes through
            // handleUrlOverride to a maps app; an http URL is loaded back into the WebView.
            if ("about:blank".equalsIgnoreCase(url)) {                
                Uri currentUri = Uri.parse(currentUrl);
                boolean appScheme = false;
                if (currentUri != null) {                    
                    String currentScheme = currentUri.getScheme();     
                    if ("mivorio".equals(currentScheme) ||
                        "tel".equals(currentScheme) ||
                        "mailto".equals(currentScheme) ||
                        "geo".equals(currentScheme) ||
                        "market".equals(currentScheme) ||
                        "vnd.youtube".equals(currentScheme) ||
                        "sms".equals(currentScheme) ||
                        "smsto".equals(currentScheme) )
                    {
                        appScheme = true;
                    }
                }
                if (appScheme) {
                    handleUrlOverride(view, currentUri);                          
                } else {                    
                    view.loadUrl(currentUrl);
                }
                return true;
            }
            // Any URI that matched none of the cases above is recorded and loaded by the WebView.
            currentUrl = url;
            return false;
        }    
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)  {            
            
            // A null or empty URL is consumed so that the WebView loads nothing.
            if (url == null || url.equals(""))  {
                currentUrl = url;
                return true;
            }   
            
            Uri uri = Uri.parse(url);
            return handleUrlOverride(view, uri);
                    
        }
        
      
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {            
            // The request-based variant feeds the request's URI into the same routing as the
            // string variant above.
            Uri uri = request.getUrl();
            return handleUrlOverride(view, uri);
        }
    } 
}
