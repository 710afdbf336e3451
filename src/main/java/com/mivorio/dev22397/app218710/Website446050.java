/*
 * Hosts one WebView screen that loads a bundled asset page named by an intent extra, a saved
 * state, or a start URL from resources, and decides for each navigation whether it stays in the
 * WebView or goes to another app. PageWebViewClient sends every navigation through handleUrl,
 * which turns special schemes into intents and lets web URLs load in place. When the page being
 * shown fails to load, it is replaced by about:blank and a retry dialog is offered. ChromeClient
 * answers page geolocation prompts, asking for runtime location permissions when needed. The
 * pending callback and origin are kept in fields and finished in onRequestPermissionsResult.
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

public class Website446050 extends MivorioActivity {

  /**
   * One checker shared by every instance of this activity; only isParentReachable uses it.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  final class ChromeClient extends WebChromeClient {
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the estimated size and ignores the quota passed in; e.g. an estimate of
      // 5,000,000 bytes yields a quota of 10,000,000.
      long newQuota = estimatedDatabaseSize * 2;
      quotaUpdater.updateQuota(newQuota);
    }
    
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if(geolocationEnabled) {
        // Both fine and coarse location must already be granted to answer at once; the final false
        // asks WebView not to retain the grant.
        if (ContextCompat.checkSelfPermission(Website446050.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED 
               && ContextCompat.checkSelfPermission(Website446050.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        } else {
          // Kept so the dialog handlers and onRequestPermissionsResult can finish this request
          // later; a second prompt before then overwrites the pending pair.
          geoCallback = callback;
          geoOrigin = origin;
          // The rationale dialog is shown when the system reports it should be for either of the
          // two permissions.
          boolean showPermissionRationale = 
                     ActivityCompat.shouldShowRequestPermissionRationale(Website446050.this, Manifest.permission.ACCESS_FINE_LOCATION) 
                     || ActivityCompat.shouldShowRequestPermissionRationale(Website446050.this, Manifest.permission.ACCESS_COARSE_LOCATION);
          if (!showPermissionRationale) {
            ActivityCompat.requestPermissions(Website446050.this, locationPermissions, REQUEST_GEO_PERMISSIONS);
          } else {
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // OK only starts the system request; its answer arrives in
                    // onRequestPermissionsResult, which invokes the stored callback.
                    ActivityCompat.requestPermissions(Website446050.this, locationPermissions, REQUEST_GEO_PERMISSIONS);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    geoCallback.invoke(geoOrigin, false, false);
                    break;
                  default:
                    break;
                }
              }
            };
            // Dismissing the dialog without a button also denies, so the page's prompt still gets
            // an answer.
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                geoCallback.invoke(geoOrigin, false, false);
              }
            };
            new AlertDialog.Builder(Website446050.this).setMessage(message).
            setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).
            setOnCancelListener(onCancelListener).create().show(); 
          }
        }
      } else {
        // With geolocation off, every origin is denied without asking the user.
        callback.invoke(origin, false, false);
      }
    }
  }
  
  final class PageWebViewClient extends WebViewClient {
    
    /**
     * URL most recently handed off or allowed by handleUrl; the about:blank branch of handleUrl
     * uses it to go back to where navigation was heading.
     */
    String lastUrl = "";
    
    @Override
    public void onPageFinished(WebView view, String url) {
      loadingPage = false;
      
      // Removes the progress view that updateRefreshItem installed when the page started.
      if(refreshItem != null) {
        MenuItemCompat.setActionView(refreshItem, null);
      }
      
      CookieSyncManager.getInstance().sync();
      
      // about:blank is the placeholder loaded after a failed page; clearing history leaves nothing
      // for onKeyDown to go back to, so Back then reaches the activity.
      if(url.equals("about:blank")) {
        view.clearHistory();
      }
    }
  
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Placeholder loads do not overwrite currentUrl, so retry and refresh still target the real
      // page.
      if(!url.equals("about:blank")) {
        currentUrl = url;
      }
      loadingPage = true;
      updateRefreshItem();
    }
    
    @Override
    public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
      // The dead WebView is destroyed and dropped; returning true reports the crash as handled,
      // and later null checks on webView skip the unusable view.
      if(webView != null) {
        webView.destroy();
        webView = null;
      }
      return true;
    }
    
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Used on API 24 and later; older versions call the String overload below, and both end in
      // handleUrl.
      return handleUrl(view, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is consumed so nothing loads, and lastUrl takes that value.
      if(url == null || "".equals(url)) {
        lastUrl = url;
        return true;
      } else {
        Uri uri = Uri.parse(url);
        return handleUrl(view, uri);
      }
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      int errorCode = error.getErrorCode();
      handleLoadError(view, request.getUrl().toString());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
      handleLoadError(view, failingUrl);
    }
    
    private void handleLoadError(final WebView view, final String failingUrl) {
      // Only a failure of the main page being shown triggers the placeholder and dialog; failed
      // subresources, whose URLs differ from currentUrl, are ignored.
      if((currentUrl != null) && currentUrl.equals(failingUrl)) {
        view.loadUrl("about:blank");
        // The dialog is shown only while the activity is in the foreground and not finishing.
        if(resumed && !isFinishing()) {
          AlertDialog.Builder builder = new AlertDialog.Builder(Website446050.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // currentUrl still names the failed page, because onPageStarted skipped the
              // about:blank placeholder.
              if(currentUrl != null) {
                view.loadUrl(currentUrl);
              }
            }
          });
          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          AlertDialog dialog = builder.create();
          dialog.show();
        }
      }
    }
    
    /**
     * lastUrl is set before the attempt, so it records the target even when no app is found;
     * returns true only if startActivity did not throw.
     */
    private boolean startExternalIntent(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try {
        Intent intent = IntentHelper.createIntent(uri, scheme);
        startActivity(intent);
        return true;
      } catch(Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return false;
    }
    
    /**
     * Passing 0 as messageResourceId skips the toast on failure.
     */
    private boolean startActivityWithAction(String action, Uri uri, int messageResourceId) {
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      } catch(Exception e) {
        if(messageResourceId != 0) {
          Toast.makeText(getApplicationContext(), messageResourceId, Toast.LENGTH_SHORT).show();
        }
      }
      return false;
    }
    
    // Returns true when the URL was handled outside the WebView.
    private boolean handleUrl(final WebView view, final Uri uri) {
      // Branches are checked in order: app URIs, then tel, then fixed schemes, then the
      // externalHandling rules, then the webkit asset URL, about:blank and the default. A tel:
      // link therefore always goes to the dialer, whatever externalHandling is set to.
      String scheme = uri.getScheme();
      String url = uri.toString();
      
      // The URI is consumed even when opening fails, so the WebView never tries to load it itself.
      if(UriUtils.isAppUri(uri)) {
        if(!IntentHelper.openUri(Website446050.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      } else if("tel".equals(scheme)) {
        // Returns true whether or not a dialer was found; a failure only shows a toast.
        startActivityWithAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
        return true;
      } else if(!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        startExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
        return true;
      } else if("mailto".equals(scheme)) {
        startActivityWithAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      } else if("geo".equals(scheme)) {
        startActivityWithAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      } else if("market".equals(scheme)) {
        startActivityWithAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      } else if("vnd.youtube".equals(scheme)){
        startActivityWithAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      } else if(externalHandling) {
        String externalUrl = null;
        Uri externalUri = null;
        try {
          // Web URIs stay in the WebView even in external mode; every other scheme is converted
          // and opened outside.
          if(UriUtils.isWebUri(uri)) {
            lastUrl = url;
            return false;
          }
          externalUri = IntentFactory.toExternalUri(uri);
          externalUrl = externalUri.toString();
          try {
            // A missing handler only shows a toast; the URL is still consumed.
            IntentHelper.openUrl(view.getContext(), externalUrl);
          } catch(ActivityNotFoundException anfe) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = externalUrl;
          return true;
        } catch(Exception e) {
        }
        // Reached only when something above threw; externalUri is non-null only if unwrapping
        // succeeded, so the toast names the unwrapped target when there is one.
        if(UriUtils.isWebUri(uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
        } else if(externalUri != null) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
          lastUrl = externalUrl;
          return true;
        } else {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = url;
        return true;
      } else if("file:///android_asset/webkit/".equals(url)) {
        return false;
      } else if("about:blank".equalsIgnoreCase(url)) {
          Uri last = Uri.parse(lastUrl);
          boolean result = false;
          if(last != null) {
            String lastScheme = last.getScheme();
            if("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
              result = true;
            }
          }
          if(result) {
            handleUrl(view, last);
          } else {
            view.loadUrl(lastUrl);
          }
          return true;
      } else {
        // Any other URL, such as plain http or https, loads in the WebView and becomes lastUrl.
        lastUrl = url;
        return false;
      }
    }
  }
  
  /**
   * Pending geolocation request, set in ChromeClient and cleared after the permission result is
   * delivered.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;
  
  /**
   * Request code that routes location permission results to the geolocation branch of
   * onRequestPermissionsResult.
   */
  private static final int REQUEST_GEO_PERMISSIONS = 1;
  private static String[] locationPermissions = {
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
  };
  
  WebView webView;
  /**
   * Last URL started that was not about:blank; the refresh item and the retry dialog load it.
   */
  private String currentUrl;
  /**
   * True between onResume and onPause; handleLoadError shows its dialog only while it is set.
   */
  private boolean resumed;
  MenuItem refreshItem;
  
  /**
   * Resolved once in onCreate while it still holds the sentinel -1.
   */
  int themeId = -1;
  
  private int pendingIndex = -1;
  
  private boolean externalHandling = false;
  
  private boolean loadingPage = false;
  
  private boolean geolocationEnabled = true;
  
  private boolean zoomEnabled = true;
  
  /**
   * Calls a no-argument public WebView method by name through reflection; a missing method or a
   * failed call is ignored, and a null webView makes the call a no-op.
   */
  private void invokeWebViewMethod(String methodName) {
    if(webView != null) {
      try {
        Method m = WebView.class.getMethod(methodName);
        m.invoke(webView);
      } catch (NoSuchMethodException e) {
       
      } catch (IllegalAccessException e) {
       
      } catch (InvocationTargetException e) {
     
      }
    }
  }
  
  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Website446050_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Website";
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    if(themeId == -1) {
      themeId = ThemeResolver.resolve(this);
    }
    setToolbarTitle(R.string.Website446050_activity_title);
    
    // Must run before CookieSyncManager.getInstance is used in onPageFinished, onResume and
    // onPause.
    CookieSyncManager.createInstance(Website446050.this);

    webView = (WebView)findViewById(R.id.webView1);
    // Both clients are attached before any loadUrl below, so the first page already passes through
    // PageWebViewClient.
    webView.setWebChromeClient(new ChromeClient());
    if(geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new PageWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    
    // ECLAIR_MR1 is API 7, so plugins are turned on for API 8 and above.
    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    
    // All zoom settings follow zoomEnabled; the on-screen zoom buttons stay hidden, so pinch zoom
    // works without them.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    
    // A download first goes to an app for its URL and MIME type. If none exists, the URL is opened
    // through IntentHelper, and only if that also fails is a toast shown.
    webView.setDownloadListener(new DownloadListener() {
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
              long contentLength) {
       
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(Uri.parse(url), mimetype);
          try {
              startActivity(intent);
          } catch(ActivityNotFoundException anfe) {
            try {
              IntentHelper.openUrl(webView.getContext(), url);
            } catch (ActivityNotFoundException noBrowser) {
              Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
          }
      }
    });
    
    // Load order: a non-empty NAVIGATION_PAGE extra wins, then saved WebView state, then the start
    // URL from resources.
    String navigationPage = "";
    Intent intent = getIntent();
    if(intent != null) {
      navigationPage = intent.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
    }
    if(navigationPage != null && !navigationPage.equals("")) {
      String localUrl = "file:///android_asset/Website446050" + navigationPage; 
      webView.loadUrl(localUrl);
    } else if(savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    } else {
      webView.loadUrl(getString(R.string.Website446050_webview_content));
    }
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if(webView != null) {
      // Pairs with restoreState in onCreate, which is used only when no navigation page extra is
      // given.
      webView.saveState(outState);
    }
  }
  
  @Override
  public void onStart() {
    super.onStart();
  }
  
  @Override
  public void onResume() {
    super.onResume();

    // Resumes the WebView by reflection, so the call is skipped where the method is unavailable.
    invokeWebViewMethod("onResume");
    
    CookieSyncManager.getInstance().startSync();
    
    resumed = true;
  }
  
  @Override
  public void onPause() {
    super.onPause();
    
    invokeWebViewMethod("onPause");
    
    CookieSyncManager.getInstance().stopSync();
    
    resumed = false;
  }
  
  @Override
  public void onStop() {
    super.onStop();

  }

  @Override
  public void onDestroy() {
    // The WebView is destroyed before the superclass finishes teardown, and the field is nulled so
    // late callbacks skip it.
    if(webView != null) {
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back moves through WebView history first; only when there is none does the activity handle
    // the key.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
        webView.goBack();
        return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_GEO_PERMISSIONS:
          // Only a pending geolocation request uses this code; with none pending, control falls
          // through to the default branch and the superclass.
          if (geoCallback != null && geoOrigin != null) {
            // Counts as granted only if there is at least one result and every result is granted;
            // e.g. [GRANTED, DENIED] gives false, and an empty array also gives false.
            boolean granted = grantResults.length > 0;
            for(int grantResult : grantResults) {
              if(grantResult != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
              }
            }
            geoCallback.invoke(geoOrigin, granted, false);
            // Clearing the pair makes a repeated result for this code go to the superclass
            // instead.
            geoCallback = null;
            geoOrigin = null;
            break;
          }
          // no pending geolocation request: let the superclass handle it
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
  } 
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu items
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
      // Store menu item to update later
      refreshItem = menu.findItem(R.id.refresh);
  
      // Update the menu items if needed
      if (loadingPage) {
        // Covers a page that started loading before the menu existed, when onPageStarted found
        // refreshItem null.
        updateRefreshItem();
      }

    return super.onCreateOptionsMenu(menu);
  }
  
  /**
   * Shows the progress layout in place of the refresh icon; onPageFinished removes it by setting
   * the action view to null.
   */
  protected final void updateRefreshItem() {
    if(refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        if(webView != null) {
          // Loads currentUrl rather than calling reload, so after an error placeholder the failed
          // page is fetched again instead of about:blank.
          if(currentUrl != null) {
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
  public void onBackPressed() {
    super.onBackPressed();
    
  }
}
