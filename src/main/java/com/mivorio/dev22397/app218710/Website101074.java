/*
 * Shows one web page inside a WebView in this activity and sends links the WebView should not load
 * (tel, sms, mailto, geo, market, vnd.youtube and URIs accepted by UriUtils.isAppUri) to other
 * apps. The page client records each started page in lastUrl, which the load-error dialog's Retry
 * and the refresh menu item reload. pageLoading and refreshItem let the refresh spinner appear
 * whether the menu is built before or during a load. When a page asks for location, the chrome
 * client parks its callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers and clears them. onCreate must create the CookieSyncManager
 * before onResume and onPageFinished fetch it.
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
import java.lang.reflect.Method;

public class Website101074 extends MivorioActivity {
    
    /**
     * -1 means no theme has been resolved yet; onCreate fills it from ThemeResolver only while it
     * still holds -1.
     */
    int themeId = -1;
    private int spare = -1;
    
    /**
     * When true, sms and smsto links skip their own branch in handleUrlOverride, and any other
     * non-web link goes through the external-open branch; web links still load in place.
     */
    private boolean openExternally = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu created mid-load can still show the
     * spinner.
     */
    private boolean pageLoading = false;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this holds.
     */
    private boolean resumed;
    /**
     * Last URL, other than about:blank, whose load started; it is compared with a failing URL and
     * reloaded by Retry and by refresh.
     */
    private String lastUrl;
    
    /**
     * When false, every location request from a page is denied at once and the WebView's
     * geolocation setting is left untouched.
     */
    private boolean geolocationEnabled = true;
    /**
     * Held while a permission request or rationale dialog is open, because the answer arrives
     * later in a separate callback.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Fine and coarse location are requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = {
	    Manifest.permission.ACCESS_FINE_LOCATION,
	    Manifest.permission.ACCESS_COARSE_LOCATION };

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private boolean zoomEnabled = true;
    
    /**
     * Set in onCreateOptionsMenu and null until the menu exists, so each use checks it first.
     */
    MenuItem refreshItem;
    
    WebView webView;
    
    final class ChromeViewClient extends WebChromeClient {
    	@Override
    	public void onExceededDatabaseQuota(String url, String databaseIdentifier, 
    	    long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
    	  // Grants twice the page's estimate; for example, an estimated size of 5 MB gives a 10 MB
    	  // quota.
    	  quotaUpdater.updateQuota(estimatedSize * 2);
    	}
    	
    	@Override
    	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    		if (geolocationEnabled) {
    			// Both permissions are already granted, so the origin is allowed; the last
    			// argument false means the WebView does not remember the choice and asks again
    			// next time.
    			if (android.support.v4.content.ContextCompat.checkSelfPermission(Website101074.this, Manifest.permission.ACCESS_FINE_LOCATION)
    				== PackageManager.PERMISSION_GRANTED &&
    				android.support.v4.content.ContextCompat.checkSelfPermission(Website101074.this, Manifest.permission.ACCESS_COARSE_LOCATION)
    					== PackageManager.PERMISSION_GRANTED) {
    				callback.invoke(origin, true, false);
    			} else {
    				pendingGeoCallback = callback;
    				pendingGeoOrigin = origin;
    				// Neither permission needs an explanation, so the system dialog is shown
    				// straight away.
    				if (!ActivityCompat.shouldShowRequestPermissionRationale(Website101074.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
    					!ActivityCompat.shouldShowRequestPermissionRationale(Website101074.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
    					//
    					// No rationale needs to be shown, so request the
    					// permissions directly.
    					//

    					ActivityCompat.requestPermissions(Website101074.this, locationPermissions, 1);
    				} else {
    					//
    					// Otherwise we should explain to the user why we need it.
    					//
    					String reason = getString(R.string.location_permission_request);
    					// One listener serves both buttons: Cancel denies the origin; OK starts
    					// the system request, whose result comes back through
    					// onRequestPermissionsResult.
    					DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, final int buttonId) {
    			                switch (buttonId) {
    		                    case DialogInterface.BUTTON_NEGATIVE:
   			                    	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
    		                        break;
    		                    case DialogInterface.BUTTON_POSITIVE:
    		                    	ActivityCompat.requestPermissions(Website101074.this, locationPermissions, 1);
    		                        return;
    			                }
    						}
    					};
    					// Dismissing the dialog without a button denies the origin, just as Cancel
    					// does.
    					DialogInterface.OnCancelListener occl = new DialogInterface.OnCancelListener() {
    						public void onCancel(DialogInterface dialog) {
    			            	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
    						}
    					};
    	    			new android.support.v7.app.AlertDialog.Builder(Website101074.this)
	        	    	.setMessage(reason)
	        	    	.setPositiveButton(android.R.string.ok, ocl)
	        	    	.setNegativeButton(android.R.string.cancel, ocl)
	        	    	.setOnCancelListener(occl)
	        	    	.create().show();

    				}
    			}
    		} else {
    			// Geolocation is switched off for this screen, so the origin is denied and the
    			// denial is not remembered.
    			callback.invoke(origin, false, false);
    		}
    	}

    }

    final class PageViewClient extends WebViewClient {
    	
    	/**
    	 * Last URL this client routed; when about:blank is requested, it is re-routed or reloaded.
    	 * It starts empty.
    	 */
    	String currentUrl = "";

    	/**
    	 * Returns false when no activity accepts the intent; a toastId of 0 suppresses the
    	 * message.
    	 */
    	private boolean startActivityWithToast(String action, Uri uri, int toastId) {
    		currentUrl = uri.toString();
    		try {
    			Intent intent = new Intent(action, uri);
    			startActivity(intent);
    		} catch (Exception e) {
    			if (toastId != 0) {
    				Toast.makeText(getApplicationContext(), toastId, Toast.LENGTH_SHORT).show();
    			}
    			return false;
    		}
    		return true;
    	}
    	
    	/**
    	 * The intent comes from IntentHelper.createIntent using the URI and its scheme; a failure
    	 * shows the generic no-app toast and returns false.
    	 */
    	private boolean launchIntentForUri(Uri uri, String scheme) {
    		currentUrl = uri.toString();
    		try {
    			Intent intent = IntentHelper.createIntent(uri, scheme);
    			startActivity(intent);
    		} catch (Exception e) {
    			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    			return false;
    		}
    		return true;
    	}
    	
		/**
    	 * Method: handleUrlOverride
    	 * Parameters: WebView view - View the WebPage is loading in
    	 *             Uri uri - Uri for the URL we're loading
    	 */
		private boolean handleUrlOverride(final WebView view, final Uri uri) {
			// Returning true stops the WebView from loading the URI itself; false lets it load.
			// The checks run in order, so tel, mailto, geo, market and vnd.youtube are sent to
			// other apps even when openExternally is set, while sms and smsto reach the external
			// branch only in that mode.
			final String scheme = uri.getScheme();
			final String uriString = uri.toString();
			if (UriUtils.isAppUri(uri)) {
			    // A failed open only shows a toast; the link still counts as handled, so the
			    // WebView never tries to load it.
			    if (!IntentHelper.openUri(Website101074.this, uri)) {
			        Toast.makeText(
			            getApplicationContext(), 
			            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), 
			                      Toast.LENGTH_SHORT)
			              .show();
			    }
				currentUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call.
				startActivityWithToast(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startActivityWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startActivityWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startActivityWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) { 
				startActivityWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternally) {
				// Declared outside the try so the catch can tell whether the conversion to an
				// external URI had already succeeded.
				Uri realUri = null;
				String url = null;
				try {
					// In external mode, web URIs are still loaded by the WebView itself.
					if (UriUtils.isWebUri(uri)) {
						currentUrl = uriString;
						return false;
					}
					realUri = IntentFactory.toExternalUri(uri);
					url = realUri.toString();
					try {
						// A missing browser only shows a toast; the link is still treated as
						// handled.
						IntentHelper.openUrl(view.getContext(), url);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					currentUrl = url;
					return true;
				} catch (Exception e) {
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if (realUri != null) {
						Toast.makeText(
							getApplicationContext(), 
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(realUri)), 
							Toast.LENGTH_SHORT).
						show();
						currentUrl = url;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					currentUrl = uriString;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(uriString)) {
				// Try and load the page before the blank.
				boolean handled = false;
				Uri bUri = Uri.parse(currentUrl);
				if (bUri != null) {
					String bScheme = bUri.getScheme();
					if ("mivorio".equals(bScheme) ||
						"tel".equals(bScheme) ||
						"mailto".equals(bScheme) ||
						"geo".equals(bScheme) ||
						"market".equals(bScheme) ||
						"vnd.youtube".equals(bScheme) ||
						"sms".equals(bScheme) ||
						"smsto".equals(bScheme)) {
						handled = true;
					} else {
						handled = false;
					}
				}
				if (handled) {
					handleUrlOverride(view, bUri);
				} else {
					view.loadUrl(currentUrl);
				}
				return true;
			} 
			currentUrl = uriString;
			return false;
		}

		/**
		 * The request-based overload; both overloads pass the URL to handleUrlOverride.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView currentView, WebResourceRequest request) {
			return handleUrlOverride(currentView, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked by returning true, and it is still stored in
			// currentUrl.
			if (url != null && !url.equals("")) {
				return handleUrlOverride(view, Uri.parse(url));
			} 
    		currentUrl = url;
			return true;
		}
		
		private void handleLoadError(final WebView view, String url) {
			// Only a failure of the page recorded by onPageStarted is acted on; errors for other
			// URLs, such as sub-resources, are ignored.
			if (lastUrl != null && lastUrl.equals(url)) {
				// The blank page hides the error page; onPageStarted skips about:blank, so lastUrl
				// keeps the failed page for Retry.
				view.loadUrl("about:blank");

				// Keeps the dialog from being shown for an activity that is in the background or
				// closing.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(Website101074.this);
					adb.setTitle("No Internet connection");
					adb.setMessage("Please check your connection and try again.");
					adb.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (lastUrl != null) {
								view.loadUrl(lastUrl);
							}
						}
					});
					adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					adb.create().show();
				}
			}
		}
    	
    	/**
    	 * Older error callback; it shares handleLoadError with the request-based overload.
    	 */
    	@SuppressWarnings("deprecation")
		@Override
    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    		handleLoadError(view, failingUrl);
    	}

    	/**
    	 * This overload also fires for sub-resources; the URL check in handleLoadError filters
    	 * those out.
    	 */
    	@TargetApi(Build.VERSION_CODES.N)
    	@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    		error.getErrorCode();
    		
        	handleLoadError(view, request.getUrl().toString());
        }

		@Override
        public void onLoadResource(WebView view, String url) {
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
        	// Ends the loading state and removes the spinner, then writes cookies to storage.
        	pageLoading = false;
        	if (refreshItem != null) {
        		android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        	}
        	CookieSyncManager.getInstance().sync();
        	// Clearing history after about:blank keeps back navigation from returning to the
        	// failed page.
        	if (url.equals("about:blank")) {
        		view.clearHistory();
        	}
        }   

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	// about:blank is not recorded, so refresh and Retry still target the real page.
        	if (!url.equals("about:blank")) {
        		lastUrl = url;
        	}
        	pageLoading = true;
        	updateRefreshIcon();
        }
        
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        	// The crashed renderer leaves this WebView unusable, so it is destroyed and nulled;
        	// the other methods check webView for null. Returning true tells the system the app
        	// handled the crash.
        	if (webView != null) {
        		webView.destroy();
        		webView = null;
        	}
        	
        	return true;
        }
        
        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

    }

    
    /**
     * Called by Activity when it is first created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (themeId == -1) {
          themeId = ThemeResolver.resolve(this);
        }
        
        setToolbarTitle(R.string.Website101074_activity_title);
        
        String page = "";
        
        // Must run before any CookieSyncManager.getInstance call in onResume or onPageFinished.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeViewClient());
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        // Enable database and DOM storage.
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are kept under the app's own data folder.
        webView.getSettings().setDatabasePath("/data/data/"+ getPackageName() +"/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Lollipop and newer also allow mixed http/https content in compatibility mode and accept
        // third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
           // Allow mixed content in compatibility mode.
           webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
           CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } 
        
		if(Build.VERSION.SDK_INT>7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
        // zoomEnabled drives zoom support, overview mode and wide viewport together; the on-screen
        // zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
       
        // A download is first offered to any app that can view its MIME type, then handed to
        // IntentHelper.openUrl, and a toast shows only if both fail.
        webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (android.content.ActivityNotFoundException e) { // if no activity to handle intent exception
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException noBrowser) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		
        Intent i = getIntent();
        if (i != null) {
            page = i.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
        }

		if (page != null && !page.equals("")) {
        webView.loadUrl("file:///android_asset/Website101074" + page);
		} else if (savedInstanceState != null) {
        	webView.restoreState(savedInstanceState);
        } else {
        	// Otherwise load the start page.
	        webView.loadUrl(getString(R.string.Website101074_webview_content));
        }
    }
    
    @Override
    public void onDestroy() {
    	// The WebView is destroyed before super.onDestroy and nulled so later callbacks skip it.
    	if (webView != null) {
    		webView.destroy();
    		webView = null;
    	}
    	super.onDestroy();
    }
    
    @Override
    public void onSaveInstanceState(Bundle save) {
    	super.onSaveInstanceState(save);
    	if (webView != null) {
    		// Stores the WebView's navigation state in the same bundle that onCreate restores when
    		// no page extra is given.
    		webView.saveState(save);
    	}
    }
    
    /**
     * Replaces the refresh icon with a progress view; onPageFinished puts the icon back.
     */
    protected final void updateRefreshIcon() {
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Resumes the WebView and cookie syncing; onPause undoes both in the same order.
    	callWebViewMethod("onResume");
    	CookieSyncManager.getInstance().startSync();
    	resumed = true;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	callWebViewMethod("onPause");
    	CookieSyncManager.getInstance().stopSync();
    	resumed = false;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
  	  	this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
  	  	refreshItem = menu.findItem(R.id.refresh);
  	  	// A load may have started before the menu existed, so the spinner is applied here too.
  	  	if (pageLoading) {
  	  		updateRefreshIcon();
  	  	}
  	  	return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Looks up a public no-argument WebView method by name and calls it; lookup and call failures
     * are swallowed, so an absent method does nothing.
     */
    private void callWebViewMethod(String name) {
    	if (webView != null) {
    		Class<?> webViewClass = WebView.class;
    		Method method;
    		try {
    			method = webViewClass.getMethod(name);
    			method.invoke(webView);
    		} catch (NoSuchMethodException e) {
    		} catch (IllegalAccessException e) {
    		} catch (InvocationTargetException e) {
    		}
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
        setContentView(R.layout.webview_main);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website101074_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean isParentReachable() {
      // Delegates to the shared static checker with the "material" argument.
      return parentChecker.isReachable(this,  "material");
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
    protected boolean getHandleCustomWindowColor() {
      return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	// Refresh reloads lastUrl instead of the current page, so after a failed load it retries
    	// that page rather than the blank one; reload is used only before any page has started.
    	case R.id.refresh:
    		if (webView != null) {
    			if (lastUrl != null) {
    				webView.loadUrl(lastUrl);
    			} else {
    				webView.reload();
    			}
    		}
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // Back first steps through WebView history and leaves the activity only when there is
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    	//
    	// Since the only permissions we're requesting are for geolocation
    	// we can just pass the result through directly since there's only
    	// one function that's getting called here.
    	//
    	if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
    		boolean granted = false;
    		if (results.length > 0) {
    			granted = true;
    			for (int r : results) {
    				if (r != PackageManager.PERMISSION_GRANTED) {
    					granted = false;
    					break;
    				}
    			}
    		}
    		pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
    		pendingGeoCallback = null;
    		pendingGeoOrigin = null;
    	} else {
    		super.onRequestPermissionsResult(requestCode, permissions, results);
    	}
    }
    
}
