/*
 * An activity that shows web content in a WebView and sends links with special schemes to other
 * apps. onCreate configures the view and loads one of three things: a bundled asset page named by
 * an intent extra, saved state, or the default URL from resources. ViewClient decides for each
 * navigation whether the WebView loads it or an external app opens it, and it records the last
 * handled URL in lastUrl. ChromeClient answers geolocation prompts and parks the pending callback
 * in geoCallback and geoOrigin until onRequestPermissionsResult answers it. Page start and finish
 * events drive the loading flag and the refresh spinner, and lifecycle methods pause, resume, save
 * and destroy the WebView.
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

public class Website446047 extends MivorioActivity {
  WebView webView;
  /**
   * Static, so one ParentChecker is shared by every instance of this activity.
   */
  private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
  private String currentUrl;
  private boolean resumed;
  /**
   * Fixed at true here; onCreate and the geolocation prompt handler both read it.
   */
  private boolean geolocationEnabled = true;
  /**
   * Feeds all five zoom-related settings in onCreate at once.
   */
  private boolean zoomEnabled = true;
  /**
   * Holds the WebView's pending geolocation answer while the runtime permission request is in
   * flight; onRequestPermissionsResult invokes it and then clears both fields.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;

  /**
   * Requested together under request code 1, which onRequestPermissionsResult matches to route the
   * result back to geoCallback.
   */
  private static String[] locationPermissions = {
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    };

  @Override
  protected boolean isParentReachable() {
    return helper.isReachable(this, "material");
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
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  /**
   * -1 means not yet resolved, so onCreate asks ThemeResolver only once per instance.
   */
  int themeId = -1;
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (themeId == -1) {
      themeId = ThemeResolver.resolve(this);
    }
    setToolbarTitle(R.string.Website446047_activity_title);

    // The sync manager must exist before onPause, onResume and onPageFinished call
    // CookieSyncManager.getInstance().
    CookieSyncManager.createInstance(this);
    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());

    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }

    webView.setWebViewClient(new ViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Web databases are stored under the app's private data directory, built from the package
    // name.
    String dbDir =  "/data/data/" + getPackageName() + "/databases/";
    webView.getSettings().setDatabasePath(dbDir);
    webView.getSettings().setDomStorageEnabled(true);
    // Mixed-content compatibility mode and third-party cookies are set only on API 21 and above.
    if (android.os.Build.VERSION.SDK_INT >= 21) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.setAcceptThirdPartyCookies(webView, true);
    }

    if (Build.VERSION.SDK_INT > 7) {
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // Pinch zoom follows zoomEnabled, while setDisplayZoomControls(false) keeps the on-screen zoom
    // buttons hidden.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Each download is handed to a VIEW intent with the server's MIME type. If no app matches,
    // IntentHelper.openUrl tries the bare URL, and a toast reports the case where nothing can open
    // it.
    webView.setDownloadListener(new DownloadListener() {
        public void onDownloadStart(String url, String userAgent,
            String contentDisposition, String mimetype,
            long contentLength) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(url), mimetype);
          try {
            startActivity(i);
          } catch (ActivityNotFoundException ex) {
            //no handler available so pass to system to try
              try {
                IntentHelper.openUrl(webView.getContext(), url);
              } catch (ActivityNotFoundException noBrowser) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
              }
            }
        }
    });
    String page = "";
    Intent sourceIntent = getIntent();
    if (sourceIntent != null) {
      page = sourceIntent.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
    }
    if (page != null && !page.equals("")) {
      String webPage = "file:///android_asset/Website446047" + page;
      webView.loadUrl(webPage);
    } else if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    } else {
      webView.loadUrl(getString(R.string.Website446047_webview_content));
    }
  }

  /**
   * Handles storage quota and geolocation prompts for pages in webView.
   */
  final class ChromeClient extends WebChromeClient {
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
          // Grants twice the size the page estimates it needs; for example, an estimate of 5 MB
          // yields a quota of 10 MB.
          quotaUpdater.updateQuota(estimatedSize * 2);
      }

      @Override
      public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
          // When geolocation is turned off, the origin is refused and the answer is not retained
          // (third argument false).
          if (!geolocationEnabled) {
              callback.invoke(origin, false, false);
          } else  if (ContextCompat.checkSelfPermission(Website446047.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                     ContextCompat.checkSelfPermission(Website446047.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
              callback.invoke(origin, true, false);
          } else {
              // Stored before any dialog or request, because the user's answer arrives later in a
              // separate callback.
              geoCallback = callback;
              geoOrigin = origin;
              // When Android advises a rationale, a dialog explains the request first. OK starts
              // the permission request, while Cancel, or dismissing the dialog, refuses the
              // origin.
              if (ActivityCompat.shouldShowRequestPermissionRationale(Website446047.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                  ActivityCompat.shouldShowRequestPermissionRationale(Website446047.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                  String message = getString(R.string.location_permission_request);
                  DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                              case AlertDialog.BUTTON_POSITIVE:
                                  ActivityCompat.requestPermissions(Website446047.this, locationPermissions, 1);
                                  break;
                              case AlertDialog.BUTTON_NEGATIVE:
                                  geoCallback.invoke(geoOrigin, false, false);
                                  break;
                          }
                      }
                  };
                  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialogInterface) {
                          geoCallback.invoke(geoOrigin, false, false);
                      }
                  };
                  new AlertDialog.Builder(Website446047.this)
                      .setMessage(message)
                      .setPositiveButton(android.R.string.ok, listener)
                      .setNegativeButton(android.R.string.cancel, listener)
                      .setOnCancelListener(cancelListener)
                      .create()
                      .show();
              } else {
                  // With no rationale needed, the system permission dialog is shown directly.
                  ActivityCompat.requestPermissions(Website446047.this, locationPermissions, 1);
              }
          }
      }
    }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Results for other request codes, or arriving with no pending prompt, go to the superclass.
      if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      } else {
          // Location is allowed only if the result array is non-empty and every entry is granted.
          // For example, [GRANTED, DENIED] gives false, and an empty array, such as from an
          // interrupted request, also gives false.
          boolean allowed = true;
          if (grantResults.length > 0) {
              for (int grantResult : grantResults) {
                  if (grantResult != PackageManager.PERMISSION_GRANTED) {
                      allowed = false;
                      break;
                  }
              }
          } else {
              allowed = false;
          }
          geoCallback.invoke(geoOrigin, allowed, false);
          // Cleared so that a later result with code 1 and no pending prompt falls through to
          // super.
          geoCallback = null;
          geoOrigin = null;
      }
  }

  private void showErrorButtons(final WebView view, String failingUrl) {
    // Only failures of the page recorded in currentUrl trigger this. Errors for subresources,
    // whose URLs differ, are ignored.
    if (currentUrl != null && currentUrl.equals(failingUrl)) {
      // about:blank replaces the browser's error page. onPageStarted does not overwrite currentUrl
      // for about:blank, so Retry reloads the URL that failed.
      view.loadUrl("about:blank");
      // The dialog is shown only while the activity is in the foreground and not finishing, since
      // resumed is maintained by onResume and onPause.
      if (resumed && !isFinishing()) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("No Internet connection");
        builder.setMessage("Please check your connection and try again.");
        builder.setPositiveButton("Retry",
          new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dlg, int whichButton) {
              if (currentUrl != null) {
                view.loadUrl(currentUrl);
              }
            }
          });
    
        builder.setNegativeButton("Cancel",
          new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dlg, int whichButton) {
              dlg.dismiss();
            }
          });
        builder.create().show();
      }
    }
  }
  /**
   * Remains null until onCreateOptionsMenu runs, which is why every use checks for null.
   */
  private MenuItem refreshItem;

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    refreshItem = menu.findItem(R.id.refresh);
    // A page may start loading before the menu exists; this shows the spinner that onPageStarted
    // could not set.
    if (loading) {
      refreshMenuItem();
    }
    return super.onCreateOptionsMenu(menu);
  }

  
  /**
   * Routes navigations; lastUrl remembers the last URL handled so an about:blank navigation can
   * replay it, and openExternally stays false here.
   */
  class ViewClient extends WebViewClient {
    String lastUrl = "";
    boolean openExternally = false;
    
    @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return super.shouldInterceptRequest(view, url);
      }
    /**
     * Records the URI as lastUrl, then starts an intent with the given action. On any failure it
     * shows messageId (when non-zero) and returns false, though handleUrl ignores the result.
     */
    private boolean startIntentAction(String action, Uri uri, int messageId) {
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
      } catch (Exception ex) {
        if (messageId != 0) {
          Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
      return true;
    }
    
    /**
     * Like startIntentAction, but IntentHelper builds the intent from the scheme, and failure
     * always shows the generic no-app toast.
     */
    private boolean openUri(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try {
        Intent intent = IntentHelper.createIntent(uri, scheme);
        startActivity(intent);
      } catch (Exception ex) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
      return true;
    }
    
    // Routes special schemes to external apps; returns true when the WebView must not load the url itself
    private boolean handleUrl(WebView webview, Uri uri) {
      // Checks run in order and the first match wins. App URIs and the fixed schemes are claimed
      // before the openExternally and special-URL cases.
      String scheme = uri.getScheme();
      String url = uri.toString();
      
      if (UriUtils.isAppUri(uri)) {
        if (!IntentHelper.openUri(Website446047.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      } else if ("tel".equals(scheme)) {
        // A tel link is converted to a dial URI and opened in the dialer with ACTION_DIAL, so no
        // call is placed without the user confirming.
        startIntentAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
        return true;
      } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        openUri(IntentFactory.buildUri(uri, 5432), scheme);
        return true;
      } else if ("mailto".equals(scheme)) {
        startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      } else if ("geo".equals(scheme)) {
        startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      } else if ("market".equals(scheme)) {
        startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      } else if ("vnd.youtube".equals(scheme)) {
        startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      } else if (openExternally) {
        Uri externalUri = null;
        String externalUrl = null;
        try {
          if (UriUtils.isWebUri(uri)) {
            lastUrl = url;
            return false;
          }
          externalUri = IntentFactory.toExternalUri(uri);
          externalUrl = externalUri.toString(); 

          try {
            IntentHelper.openUrl(webview.getContext(), externalUrl);
          } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = externalUrl;
          return true;
        } catch (Exception ex) {
          if (UriUtils.isWebUri(uri)) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
          } else if (externalUri != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
            lastUrl = externalUrl;
            return true;
          } else {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
          }
          lastUrl = url;
          return true;
        }
      } else if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      } else if ("about:blank".equalsIgnoreCase(url)) {
        Uri lastUri = Uri.parse(lastUrl);
        if (lastUri != null) {
          scheme = lastUri.getScheme();
          if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
            handleUrl(webview, lastUri);
          } else {
            webview.loadUrl(lastUrl);
          }
        } else {
          webview.loadUrl(lastUrl);
        }
        return true;
      }
      // Any other URL is recorded and left for the WebView to load itself.
      lastUrl = url;
      return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String url) {
      // A null or empty URL is recorded as lastUrl and its load is cancelled.
      if (url != null && !url.equals("")) {
          return handleUrl(webview, Uri.parse(url));
      } else {
        lastUrl = url;
        return true;
      }
    }

    @Override
    @TargetApi(24)
    public boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest request) {
        // Newer Android versions call this overload with a request object; both overloads share
        // handleUrl.
        return handleUrl(webview, request.getUrl());
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Older callback for failed loads; only the failing URL is used.
      showErrorButtons(view, failingUrl);
    }

    @Override
    @TargetApi(24)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      error.getErrorCode();
      // Newer callback, which Android also calls for subresources; showErrorButtons filters these
      // by comparing against currentUrl.
      showErrorButtons(view, request.getUrl().toString());
    }

    @Override
    public void onPageStarted(WebView webview, String url, Bitmap icon) {
      // currentUrl keeps the last real page, which refresh and Retry reload.
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }
      // Sets the flag that onCreateOptionsMenu checks, then shows the spinner if the menu already
      // exists.
      loading = true;
      refreshMenuItem();
    }
    
    @Override
    public void onPageFinished(WebView webview, String url) {
      // Clears the spinner by removing the refresh item's action view.
      loading = false;
      if (refreshItem != null) {
        MenuItemCompat.setActionView(refreshItem, null);
      }
      // Flushes cookies set by the page to persistent storage.
      CookieSyncManager.getInstance().sync();
      // After an error swapped in about:blank, the back-forward list is emptied, so Back cannot
      // return to the failed page.
      if (url.equals("about:blank")) {
        webview.clearHistory();
      }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // Returning true tells Android the render-process crash was handled, so the app process
      // keeps running. The dead view is destroyed, and later calls see null in webView.
      if (webView != null) {
        webView.destroy();
        webView = null;
      }
      return true;
    }
  }

  /**
   * Replaces the refresh icon with a progress layout until onPageFinished removes it.
   */
  protected final void refreshMenuItem() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }
  }

  private boolean loading = false;
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Refresh loads currentUrl rather than calling reload(), so after an error it retries the
    // failed page instead of about:blank.
    switch (item.getItemId()) {
      case R.id.refresh: {
          if (webView != null) {
            if (currentUrl != null) {
              webView.loadUrl(currentUrl);
            } else {
              webView.reload();
            }
          }
          return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Looks up a public no-argument WebView method by name and calls it. If the method is absent or
   * the call fails, nothing happens.
   */
  private void callWebViewMethod(String name) {
    if (webView != null) {
      // Invoke the named WebView method through reflection
      try {
        Method method = WebView.class.getMethod(name);
        method.invoke(webView);
      } catch (NoSuchMethodException e) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (webView != null) {
      // This saved state is what onCreate restores when no page extra is supplied.
      webView.saveState(outState);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    callWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    // Blocks error dialogs while the activity is paused.
    resumed = false;
  }

  @Override
  public void onResume() {
    super.onResume();
    callWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back steps through the WebView's history first, and leaves the activity only when there is
    // nothing to go back to.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Website446047_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    // Fixed category name reported for analytics.
    return "Website";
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
  public void onDestroy() {
    // The WebView is destroyed before super.onDestroy, and the field is nulled so later callbacks
    // skip it.
    if (webView != null) {
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

}
