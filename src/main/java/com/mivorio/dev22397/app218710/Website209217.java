/*
 * Shows one web page in a WebView on an activity screen. The view is set up for scripts, storage,
 * zoom, cookies and location, then loads one of three things: an asset page named in the launch
 * intent, a saved state, or a URL from a string resource. WebChromeHandler answers storage quota
 * and geolocation prompts, and it keeps a pending callback alive across the runtime permission
 * request until onRequestPermissionsResult completes it. WebPageClient records the current page in
 * currentUrl and drives the refresh spinner through pageLoading and refreshItem. It also sends
 * links to other apps by scheme, and it replaces a failed page with a blank one and a retry
 * dialog. The view is destroyed and set to null on destroy or renderer loss, so later code checks
 * it for null first.
 */
package com.mivorio.dev22397.app218710;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website209217 extends MivorioActivity {
	/**
	 * -1 means not yet resolved; onCreate asks ThemeResolver only while the field still holds -1.
	 */
	int themeId = -1;
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	/**
	 * Both location permissions are requested together under request code 1, and
	 * onRequestPermissionsResult uses that code to recognise the answer to a pending geolocation
	 * prompt.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Static and shared by every instance; the static block creates it once and isParentReachable
	 * uses it.
	 */
	private static ParentChecker platformHelper;
	/**
	 * True between onResume and onPause; showOfflineDialog builds its dialog only while this is
	 * true.
	 */
	private boolean resumed;
	/**
	 * The last page start whose URL was not about:blank; refresh and the offline retry reload this
	 * URL, and showOfflineDialog compares failures against it.
	 */
	private String currentUrl;
	private int unusedIndex = -1;
	/**
	 * While false, sms and smsto links take their own branch in handleUrlLoading; while true,
	 * those links fall into the catch-all external branch instead.
	 */
	private boolean externalHandlingEnabled = false;
	private boolean geolocationEnabled = true;
	private boolean zoomEnabled = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because the
	 * menu can be built after a load has already begun.
	 */
	private boolean pageLoading = false;
	
	/**
	 * The callback and its origin are set together when a location prompt has to wait for the
	 * user, and both must be non-null for onRequestPermissionsResult to answer it.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;

	// Calls a no-argument WebView method by name, ignoring any failure
	private void invokeWebViewMethod(String methodName) {
		// The view is null after onDestroy or after renderer loss, and then there is nothing to
		// pause or resume.
		if (webView == null)
			return;
		try {
			// The method is looked up by name at run time; if the device's WebView lacks it, the
			// exception is swallowed and the call does nothing.
			WebView.class.getMethod(methodName).invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	WebView webView;
	
	MenuItem refreshItem;

	protected final void startRefreshing()
	{
		// Before the menu exists refreshItem is null and nothing happens; onCreateOptionsMenu
		// catches up later through pageLoading, and onPageFinished clears the action view again.
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}
	
	static
	{
		platformHelper = new ParentChecker();
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper, passing this activity and the key "material".
		return platformHelper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website209217_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (themeId == -1)
		{
			themeId = ThemeResolver.resolve(this);
		}
	    
	    setToolbarTitle(R.string.Website209217_activity_title);
		
		// CookieSyncManager.getInstance throws if no instance was created, so this must run before
		// onResume, onPause and onPageFinished call it.
		CookieSyncManager.createInstance(this);
	    
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new WebChromeHandler());
		
		// When the flag is off the setting stays at its default, and WebChromeHandler denies any
		// prompt that still arrives.
		if (this.geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new WebPageClient());

	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    
	    webView.getSettings().setLightTouchEnabled(true);
	    
	    webView.getSettings().setDatabaseEnabled(true);
	    // Builds the path under the app's private data directory from the package name.
	    String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
	    webView.getSettings().setDatabasePath(databasePath);
	
	    webView.getSettings().setDomStorageEnabled(true);
	    
	    // Mixed content mode and third-party cookies both need API 21, so each call is guarded by
	    // the SDK check.
	    if (android.os.Build.VERSION.SDK_INT >= 21)
	    	 webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	
	    if (android.os.Build.VERSION.SDK_INT >= 21)
	    {
	        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	    }
	    
	    // Enable plugins
	    if (android.os.Build.VERSION.SDK_INT > 7)
		{
		    	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// A single flag drives built-in zoom, zoom support, overview mode and wide viewport
		// together, while the on-screen zoom buttons are always hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		// Force stretching of content to window
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// The view does not save downloads itself. An ACTION_VIEW intent with the URL and mime
		// type is tried first, then IntentHelper.openUrl, and a toast is shown if neither finds an
		// app.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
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
			}});

		// If we were passed a parameter, load the specified navigation page
		String navigationPage = "";
		Intent activityIntent = getIntent();
		if (activityIntent != null) {
			navigationPage = activityIntent.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
		}

	    String loadURL;
		if ((navigationPage != null) && !navigationPage.equals(""))
		{
			loadURL = "file:///android_asset/Website209217" + navigationPage;
			webView.loadUrl(loadURL);
		}
		else
		{
			if (savedInstanceState != null)
			{
				webView.restoreState(savedInstanceState);
			}
			else
			{
				loadURL = getString(R.string.Website209217_webview_content);
				webView.loadUrl(loadURL);
			}
		}
	}

		
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
	}

	@Override
	public void onDestroy() {
		// Setting the field to null after destroy lets the lifecycle, menu and key handlers skip
		// the dead view.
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
	public void onPause() {
		super.onPause();
		// The view is paused after super, and cookie syncing stops while the screen is in the
		// background; onResume reverses both.
		invokeWebViewMethod("onPause");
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// webView can be null here after renderer loss, so its state is not saved then.
		if (webView != null) {
			webView.saveState(outState);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
	    // Only code 1 with a waiting prompt is handled here; any other result, including a late
	    // code 1 after the prompt was cleared, goes to super.
	    if ((requestCode == 1) && (pendingLocationCallback != null) && (pendingLocationOrigin != null)) {
	    	// If request is cancelled, the result arrays are empty.
	    	boolean success = grantResults.length > 0;
	    	// We need to make sure all perms are good
	    	for (int code: grantResults) {
	    		if (code != PackageManager.PERMISSION_GRANTED) {
	    			success = false;
	    			break;
	    		}
	    	}

	    	// Inform the web view of the callback
	    	pendingLocationCallback.invoke(pendingLocationOrigin, success, false);
	    	// Clearing both fields means each prompt is answered only once.
	    	pendingLocationCallback = null;
	    	pendingLocationOrigin = null;
	    } else {
	    	// Handle normally
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Cached so startRefreshing and onPageFinished can swap its action view later.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.refresh) {
			return super.onOptionsItemSelected(item);
		}
		if (webView != null) {
			// The URL is loaded again instead of calling reload, because after a failure the view
			// shows about:blank, and reload would only reload that blank page.
			if (currentUrl != null) {
				webView.loadUrl(currentUrl);
			} else {
				webView.reload();
			}
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back steps through the page history first and leaves the screen only when there is no
		// history left.
		if ( (keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && (webView.canGoBack() == true) )
		{
			webView.goBack();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	final class WebChromeHandler extends WebChromeClient {
		/**
		 * The quota becomes double the estimate, so an estimated size of 5,000,000 bytes is
		 * granted 10,000,000.
		 */
		@Override
		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize,
				long totalUsedQuota,
				android.webkit.WebStorage.QuotaUpdater quotaUpdater) {

			// Grant twice the estimated database size.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// If the feature is disabled the prompt is denied. If both permissions are already
			// granted it is allowed. Otherwise the callback is stored and the user is asked, with
			// an explanation first when the system says one should be shown.
			if (geolocationEnabled) {
				// We handle the GPS request, and call the provided function appropriately
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website209217.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) 
					|| (android.support.v4.content.ContextCompat.checkSelfPermission(Website209217.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
					// If permission not granted, must allow user to grant or deny access
					
					// Remember the request until the user responds
					pendingLocationCallback = callback;
					// Stored before any dialog or request, because both the dialog listeners and
					// onRequestPermissionsResult read these fields later.
					pendingLocationOrigin = origin;

					// Explain to the user why we need the location
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website209217.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website209217.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

	        		    String message = getString(R.string.location_permission_request);

		    			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		    			    @Override
		    			    public void onClick(DialogInterface dialog, int which) {
		    			        // OK starts the real permission request, whose answer arrives in
		    			        // onRequestPermissionsResult; Cancel denies the prompt at once.
		    			        switch (which){
		    			        case DialogInterface.BUTTON_NEGATIVE:
		    			        	// Cancel the request
			            			pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
		    			            break;

		    			        case DialogInterface.BUTTON_POSITIVE:
		    			            // Prompt the user once explanation has been shown
		    			            ActivityCompat.requestPermissions(Website209217.this, locationPermissions, 1);
		    			            break;

		    			        default:
		    			            break;
		    			        }
		    			    }
		    			}; 
					     	    
		    			// Dismissing the explanation without pressing a button also denies the
		    			// prompt.
		    			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancel the request
						pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
						}
				    	};
				    	  
					new android.support.v7.app.AlertDialog.Builder(Website209217.this)
					   	.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
					} else {
						// Fire the request to the user
						ActivityCompat.requestPermissions(Website209217.this, locationPermissions, 1);
					}
					
				} else {
					// Permissions already granted
					callback.invoke(origin, true, false);
				}
			} else {
				// Geolocation disabled: deny the request
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * lastUrl holds the last URL this client handed off or let load, so a later about:blank
	 * request can be turned back into it.
	 */
	final class WebPageClient extends WebViewClient {

		String lastUrl = "";

		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Adds nothing; the request goes to the default handling.
			return super.shouldInterceptRequest(view, url);
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A non-empty URL goes through the scheme routing. A null or empty one is recorded and
			// the load is blocked by returning true.
			if ( url != null && !url.equals("") ) {
				return handleUrlLoading(view, Uri.parse(url));
			}
			lastUrl = url;
			return true;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The API 24 form passes the request's Uri to the same routing.
			Uri uri = request.getUrl();
			return handleUrlLoading(view, uri);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView failingWebView, int errorCode,
				String description, String failingUrl) {
			// Both error callbacks pass the failing URL to showOfflineDialog, which ignores any
			// URL other than currentUrl.
			showOfflineDialog(failingWebView, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView failingWebView, WebResourceRequest failingRequest, WebResourceError error) {
			error.getErrorCode();
			Uri uri = failingRequest.getUrl();
			showOfflineDialog(failingWebView, uri.toString());
		}

		@Override
	    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
	        // The dead view is destroyed and the field set to null; returning true tells the
	        // system the app handled the renderer loss.
	        if (webView != null) {
	            // Release the WebView whose renderer is gone
	            webView.destroy();
	            webView = null;
	        }
	        return true; // The app continues executing.
	    }

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			// Ensure cookies are saved
			CookieSyncManager.getInstance().sync();
			
			// Clearing history after the blank placeholder loads means the back key leaves the
			// screen instead of returning to the placeholder or to the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so currentUrl keeps the real page for retry and refresh
			// after the offline placeholder loads.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			startRefreshing();
		}
		
		private void showOfflineDialog(final WebView view, String url) {
			// Only a failure of the current page counts. The view is blanked even when no dialog
			// can be shown, and Retry reloads currentUrl.
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website209217.this);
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

		/**
		 * Returns true when the link was handled here and the view must not load it, or false to
		 * let the view load it. Branches are checked in order and the first match wins.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriStr = uri.toString();
			
			// Mivorio URIs are checked first so their schemes never reach the checks below.
			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openUri(Website209217.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			// Phone number
			else if ("tel".equals(scheme)) {
				// The phone number is taken from the link and rebuilt with IntentFactory before
				// dialing; if no dialer exists, a toast explains.
				launchIntentWithFallback(Intent.ACTION_DIAL,
									   IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432),
									   R.string.dialer_not_available);
				return true;
			}
			// SMS
			else if (!externalHandlingEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// The result of launchIntentForUri is not used; the link is always reported as
				// handled.
				launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}
			// Mail link
			else if ("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW,
									  IntentFactory.buildUri(uri, 5418),
									  R.string.no_email_clients_configured);
				return true;
			}
			// Map location
			else if ("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW,
									  IntentFactory.buildUri(uri, 5418),
									  R.string.no_app_found_to_open_map_location);
				return true;
			}
			// Android Market
			else if ("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW,
									  IntentFactory.buildUri(uri, 5432),
									  R.string.no_app_found_to_open_market_link);
				return true;
			}
			// YouTube
			else if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW,
									  IntentFactory.buildUri(uri, 5383),
									  R.string.no_app_found_to_open_url);
				return true;
			}
			// Hand all other links to an external app
			else if (externalHandlingEnabled) {
				Uri fallbackUri = null;
				String fallbackUriStr = null;
				boolean converted = false;
				try {
					// Let the web view load URIs that need no conversion
					if (UriUtils.isWebUri(uri)) {
						lastUrl = uriStr;
						return false;
					}
					fallbackUri = IntentFactory.toExternalUri(uri);
					fallbackUriStr = fallbackUri.toString();
					converted = true;
				}
				catch (Exception ex) {
				}
				if (converted) {
					try
					{
						try
						{
							IntentHelper.openUrl(view.getContext(), fallbackUriStr);
						}
						catch (ActivityNotFoundException ex)
						{
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = fallbackUriStr;
						return true;
					}
					catch (Exception ex) {
					}
				}

				// Opening failed: report it
				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(
						getApplicationContext(),
						getString(
							R.string.failed_to_open_url,
							UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))
						),
						Toast.LENGTH_SHORT
					).show();
				}
				else if (fallbackUri != null) {
					Toast.makeText(
						getApplicationContext(),
						getString(
							R.string.failed_to_open_url,
							UriUtils.toDisplayString(fallbackUri)
						),
						Toast.LENGTH_SHORT
					).show();
					lastUrl = fallbackUriStr;
					return true;
				}
				else {
					Toast.makeText(
						getApplicationContext(),
						getString(
							R.string.failed_to_open_url,
							UriUtils.toDisplayString(uri)
						),
						Toast.LENGTH_SHORT
					).show();
				}

				lastUrl = uriStr;
				return true;
			}
			else if ("file:///android_asset/webkit/".equals(uriStr) ) {
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(uriStr)) {
				boolean recognizedScheme = false;
				Uri parsedUri = Uri.parse(lastUrl);
				if (parsedUri != null) {
					String parsedScheme = parsedUri.getScheme();
					if ("mivorio".equals(parsedScheme) ||
						"tel".equals(parsedScheme) ||
						"mailto".equals(parsedScheme) ||
						"geo".equals(parsedScheme) ||
						"market".equals(parsedScheme) ||
						"vnd.youtube".equals(parsedScheme) ||
						"sms".equals(parsedScheme) ||
						"smsto".equals(parsedScheme)
					) {
						recognizedScheme = true;
					}
				}
				if (recognizedScheme) {
					handleUrlLoading(view, parsedUri);
				}
				else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Any other link is recorded and loaded by the view.
			lastUrl = uriStr;
			return false;
		}

		/**
		 * lastUrl is set before the launch, so it changes even if the launch fails; any exception
		 * shows a toast and returns false.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme)  {
			lastUrl = uri.toString();
			
			try {
			    Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}	

		/**
		 * A fallbackID of 0 shows no toast on failure; lastUrl is set before the attempt, as in
		 * launchIntentForUri.
		 */
		private boolean launchIntentWithFallback(String intentAction, Uri uri, int fallbackID) {
			boolean success = false;
			lastUrl = uri.toString();
			
			try {
			    Intent intent = new Intent(intentAction, uri);
				startActivity(intent);
				success = true;
			}
			catch (Exception ex) {
				if (fallbackID != 0) {
					Toast.makeText(getApplicationContext(), fallbackID, Toast.LENGTH_SHORT).show();
				}
			}
			
			return success;
		}		
	}	
}
