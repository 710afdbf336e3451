/*
 * Shows one WebView screen. onCreate configures the view and loads one of three things: a bundled
 * asset page named by an intent extra, the saved state, or a URL from a string resource.
 * PageClient checks each navigation in handleUrlScheme and sends special schemes to other apps
 * through intents. It also tracks lastUrl and currentUrl, and offers a retry dialog when the
 * current page fails to load. ChromeClient answers page location prompts, parking the WebView
 * callback in geoCallback and geoOrigin until onRequestPermissionsResult can answer it. Lifecycle
 * methods pause and resume the WebView and cookie sync, and the refresh item shows progress
 * between onPageStarted and onPageFinished.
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

public class Website209214 extends MivorioActivity {
	/**
	 * -1 means not yet resolved; onCreate calls ThemeResolver only while it still holds -1.
	 */
	int themeId = -1;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		return;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website209214_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}


	/**
	 * Static, so every instance shares one checker; isParentReachable always queries it with
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}


	/**
	 * Both permissions are requested together under request code 1, the code that
	 * onRequestPermissionsResult looks for.
	 */
	private static String[] locationPermissions = {
			"android.permission.ACCESS_FINE_LOCATION",
			"android.permission.ACCESS_COARSE_LOCATION",
	};

	private int pendingState = -1;
    /**
     * Held false here, so handleUrlScheme sends sms and smsto through launchUriIntent and never
     * enters its external-handling branch.
     */
    private boolean externalHandling = false;
    /**
     * True between onResume and onPause; handleLoadError reads it to skip the dialog while the
     * activity is in the background.
     */
    private boolean resumed;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created during a load can
	 * still show progress.
	 */
	private boolean pageLoading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and ChromeClient denies every prompt
     * straight away.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in
     * onCreate.
     */
    private boolean zoomEnabled = true;

	/**
	 * geoCallback and geoOrigin hold one pending page prompt while the system permission dialog is
	 * open; they are cleared once answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	MenuItem refreshItem;
	WebView webView;
	/**
	 * Holds the last non-blank URL that started loading; error detection, Retry and Refresh all
	 * use it.
	 */
	private String currentUrl;

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onDestroy () {
		// Nulling the field lets the null checks in callWebViewMethod, onKeyDown and
		// onSaveInstanceState skip the destroyed view.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();

	}

	final class ChromeClient extends WebChromeClient {

		@Override
	    public void onExceededDatabaseQuota(String url, String databaseIdentifier,
	        long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
	        // The new quota ignores currentQuota and totalUsedQuota. For example, an estimate of 5
	        // MB grants 10 MB.
	        long newQuota = estimatedSize * 2;
	        quotaUpdater.updateQuota(newQuota);
	    }

    	@Override
    	public void onGeolocationPermissionsShowPrompt(final String origin,
    			final GeolocationPermissions.Callback callback) {
    		// Grants at once if both permissions are already held. Otherwise it stores the prompt
    		// and asks the user, either through a rationale dialog or directly.
    		if (geolocationEnabled) {
    	    	if (android.support.v4.content.ContextCompat.checkSelfPermission(Website209214.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
    	    		android.support.v4.content.ContextCompat.checkSelfPermission(Website209214.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
    	    		// The third argument, false, means WebView does not remember this grant, so
    	    		// the next prompt from the origin comes here again.
    	    		callback.invoke(origin, true, false);
    	    	}
    	    	else {
    	    		// Stored because the answer arrives later, from the dialog listeners or from
    	    		// onRequestPermissionsResult.
    	    		geoCallback = callback;
    	    		geoOrigin = origin;
    	        	if (ActivityCompat.shouldShowRequestPermissionRationale(Website209214.this,
    	        			"android.permission.ACCESS_FINE_LOCATION") ||
    	        		ActivityCompat.shouldShowRequestPermissionRationale(Website209214.this,
    	        				"android.permission.ACCESS_COARSE_LOCATION")) {
    	        		String msg = getString(R.string.location_permission_request);
    	        		DialogInterface.OnClickListener buttonListener =
    	        			new DialogInterface.OnClickListener() {
    	        				public void onClick(DialogInterface dialog, int button) {
    	        					switch (button) {
    	        					case DialogInterface.BUTTON_POSITIVE:
    	        						ActivityCompat.requestPermissions(
    	        								Website209214.this, locationPermissions, 1);
    	        						// Returns without answering the callback;
    	        						// onRequestPermissionsResult answers it once the system
    	        						// dialog closes.
    	        						return;
    	        					case DialogInterface.BUTTON_NEGATIVE:
    	        						geoCallback.invoke(geoOrigin, false, false);
    	        						break;
    	        					}
    	        				}
    	        			};
    	        		DialogInterface.OnCancelListener cancelListener =
    	        			new DialogInterface.OnCancelListener() {
    	        				public void onCancel(DialogInterface dialog) {
    	        					// Dismissing the dialog with Back or an outside tap also
    	        					// denies, so the page gets an answer.
    	        					geoCallback.invoke(geoOrigin, false, false);
    	        				}
    	        			};
    	        		new android.support.v7.app.AlertDialog.Builder(Website209214.this)
    	        				.setMessage(msg)
    	        				.setPositiveButton(android.R.string.ok, buttonListener)
    	        				.setNegativeButton(android.R.string.cancel, buttonListener)
    	        				.setOnCancelListener(cancelListener)
    	        				.create().show();
    	        	}
    	        	else {
    	        		ActivityCompat.requestPermissions(Website209214.this, locationPermissions, 1);
    	        	}
    	    	}
    		}
    		else {
    			callback.invoke(origin, false, false);
    		}
    	}

	}

	@TargetApi(24)
	final class PageClient extends WebViewClient {
		/**
		 * Starts empty and records the last URL handled, so a navigation to about:blank can replay
		 * it.
		 */
		String lastUrl = "";

		/**
		 * Records uri as lastUrl, then tries to start the activity, treating any exception as
		 * failure. On failure it shows failMsgResId unless that is 0, and returns false.
		 */
		private boolean startActionIntent(String action, Uri uri, int failMsgResId) {
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
				return true;
			}
			catch (Exception e) {
			}

			if (failMsgResId != 0) {
				Toast.makeText(
					 getApplicationContext(), failMsgResId, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		private boolean handleUrlScheme(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			boolean usesAppMgr = UriUtils.isAppUri(uri);

			if (usesAppMgr) {
				if (!IntentHelper.openUri(Website209214.this, uri)) {
					Toast.makeText(
						 getApplicationContext(),
						 getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
						 Toast.LENGTH_SHORT).show();
				}

				// lastUrl is recorded even when opening failed and a toast was shown.
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme)) {
				// Always send tel links to the dialer.
				startActionIntent("android.intent.action.DIAL",
						IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432),
						R.string.dialer_not_available);
				// This branch and the next four return true whether or not an app was found; the
				// result of startActionIntent is not used.
				return true;
			}
			else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
			    // Reached only while externalHandling is false; otherwise sms links fall through
			    // to the external-handling branch.
			    launchUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
			    return true;
			}

			else if ("mailto".equals(scheme)) {
				startActionIntent("android.intent.action.VIEW",
					IntentFactory.buildUri(uri, 5418),
					R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				startActionIntent("android.intent.action.VIEW",
					IntentFactory.buildUri(uri, 5418),
					R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				startActionIntent("android.intent.action.VIEW",
					IntentFactory.buildUri(uri, 5432),
					R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				startActionIntent("android.intent.action.VIEW",
					IntentFactory.buildUri(uri, 5383),
					R.string.no_app_found_to_open_url);
				return true;
			}
			else if (externalHandling) {
				// Web URIs stay in the WebView; other URIs are converted by
				// IntentFactory.toExternalUri and opened outside it.
				Uri externalUri = null;
				String externalUrl = null;
		        try {
		            if (UriUtils.isWebUri(uri)) {
		            	lastUrl = url;
		                // Returning false lets the WebView load the web URI itself.
		                return false;
		            }

		            externalUri = IntentFactory.toExternalUri(uri);
		            externalUrl = externalUri.toString();

		            try {
		                IntentHelper.openUrl(view.getContext(), externalUrl);
		            } catch (ActivityNotFoundException e) {
		                Toast.makeText(
		                	 getApplicationContext(),
		                	 R.string.no_app_found_to_open_url,
		                	 Toast.LENGTH_SHORT).show();
		            }

		            // Set even after the ActivityNotFoundException toast, so lastUrl always names
		            // the converted URI.
		            lastUrl = externalUrl;
		            return true;
		        } catch (Exception e) {
		        }

		        // Reached when something in the try throws other than ActivityNotFoundException
		        // from openUrl. A non-null externalUri means the conversion succeeded before the
		        // failure.
		        if (UriUtils.isWebUri(uri)) {
		            Toast.makeText(
		            	 getApplicationContext(),
		            	 getString(R.string.failed_to_open_url,
		            	 UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
		        }
		        else if (externalUri != null) {
		            Toast.makeText(
		            	 getApplicationContext(),
		            	 getString(R.string.failed_to_open_url,
		            	 UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
		            lastUrl = externalUrl;
		            return true;
		        }
		        else {
		            Toast.makeText(
		            	 getApplicationContext(),
		            	 getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
		        }

		        lastUrl = url;
		        return true;
			}

			// ignore some browser urls
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

            // handle about:blank
            if ("about:blank".equalsIgnoreCase(url)) {
                // Handle the last URL again if it used a special scheme,
                // otherwise load it in the view.
                Uri lastPageUri = Uri.parse(lastUrl);
                String lastPageScheme =
                	(lastPageUri != null ? lastPageUri.getScheme() : null);
                // If the last URL used one of these schemes, it is dispatched again through this
                // method. For example, lastUrl "tel:123" reopens the dialer; any other lastUrl is
                // loaded in the view.
                boolean restore =
                	"mivorio".equals(lastPageScheme) ||
                	"tel".equals(lastPageScheme) ||
                	"mailto".equals(lastPageScheme) ||
                	"geo".equals(lastPageScheme) ||
                	"market".equals(lastPageScheme) ||
                	"vnd.youtube".equals(lastPageScheme) ||
                	"sms".equals(lastPageScheme) ||
                	"smsto".equals(lastPageScheme);
                if (restore) {
                    handleUrlScheme(view, lastPageUri);
                }
                else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

			// An ordinary URL is recorded and left to the WebView.
			lastUrl = url;
			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();

			return handleUrlScheme(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed (returns true) and still stored as lastUrl.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);
			return handleUrlScheme(view, uri);
		}

		@Override
		@TargetApi(24)
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Returning true tells WebView the crash was handled, so the app keeps running with no
		 * view; later code checks webView for null.
		 */
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

	    /**
	     * Like startActionIntent, but IntentHelper.createIntent builds the intent from the scheme,
	     * and any failure always shows the generic toast.
	     */
	    private boolean launchUriIntent(Uri uri, String scheme) {
	        lastUrl = uri.toString();
	        try {
	            Intent i = IntentHelper.createIntent(uri, scheme);
	            startActivity(i);
	            return true;
	        } catch (Exception e) {
	        }

	        Toast.makeText(
	            getApplicationContext(),
	            R.string.no_app_found_to_open_url,
	            Toast.LENGTH_SHORT).show();

	        return false;
	    }

	    /**
	     * Acts only when the failing URL equals currentUrl, so failed subresources leave the page
	     * alone. It loads about:blank, which onPageFinished then clears from history, and shows
	     * the dialog only while the activity is resumed and not finishing.
	     */
	    private void handleLoadError(final WebView view, String url) {
	        if (currentUrl != null && currentUrl.equals(url)) {
	            view.loadUrl("about:blank");
	            if (!resumed || isFinishing()) {
	                return;
	            }

	            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website209214.this);
	            builder.setTitle("No Internet connection");
	            builder.setMessage("Please check your connection and try again.");

	            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    if (currentUrl != null) {
	                        // currentUrl still names the failed page, because onPageStarted does
	                        // not record about:blank.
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

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clearing the action view removes the progress layout that updateRefreshItem set.
			pageLoading = false;
	    	if (refreshItem != null) {
	    		android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
	    	}

			// Writes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();

        	// Blank page: drop the history.
			if (url.equals("about:blank")) {
				// Clears the back list, so after a load error canGoBack is false and onKeyDown
				// passes Back to the activity.
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    // about:blank is skipped so that Retry and Refresh keep the page that failed.
		    if (!url.equals("about:blank")) {
		        currentUrl = url;
		    }
	    	pageLoading = true;
	    	updateRefreshItem();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

        @Override
        @TargetApi(24)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			// Both error overloads reduce the error to its URL and defer to handleLoadError.
			String failingUrl = request.getUrl().toString();

			handleLoadError(view, failingUrl);
        }

	}

	@Override
	public void onStart() {
		super.onStart();
		return;
	}

	@Override
	public void onStop() {
		super.onStop();
		return;
	}

	// Calls a no-argument WebView method by reflection, if it exists.
	private void callWebViewMethod(String name) {
		if (webView != null) {
			try {
				// getMethod finds only public methods with no parameters. If the method is missing
				// or the call throws, nothing happens.
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			}
			catch (NoSuchMethodException ignored) {
			}
			catch (IllegalAccessException ignored) {
			}
			catch (InvocationTargetException ignored) {
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView and cookie sync and marks the activity as not resumed; onResume
		// reverses all three.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resolves the theme only once per instance.
		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Website209214_activity_title);

        // Must run before any CookieSyncManager.getInstance call in onPause, onResume or
        // onPageFinished.
        CookieSyncManager.createInstance(this);

		webView =  (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
	        webView.getSettings().setGeolocationEnabled(true);
        }

		webView.setWebViewClient(new PageClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		// Enable database
		webView.getSettings().setDatabaseEnabled(true);
		// Builds a per-app directory, for example "/data/data/<package>/databases/".
		String databasePath =
			"/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);

		// Enable DOM storage
		webView.getSettings().setDomStorageEnabled(true);

		// Allow mixed content.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
	        // Guarded because both the mixed-content setting and the third-party cookie setting
	        // exist only from API 21.
	        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

	        // Enable third party cookies.
	        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings()
					.setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Hides the on-screen zoom buttons; pinch zoom still follows zoomEnabled.
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Hands each download to a VIEW intent with its MIME type. If no app accepts it, it tries
		// IntentHelper.openUrl, then shows a toast.
		webView.setDownloadListener(new DownloadListener() {
	         public void onDownloadStart(String url, String userAgent,
	                 String contentDisposition, String mimetype,
	                 long contentLength) {
	        	 Intent i = new Intent(Intent.ACTION_VIEW);
	        	 Uri uri = Uri.parse(url);
	        	 i.setDataAndType(uri, mimetype);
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
	     });

		// An intent extra takes precedence over saved state and the default URL.
		String page = "";
		Intent intent = getIntent();
		if (intent != null) {
			page = intent
					.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
		}

		if (page != null && !page.equals("")) {
			String pageUrl = "file:///android_asset/Website209214".concat(String.valueOf(page));
			webView.loadUrl(pageUrl);
			// Returning here skips restoreState, so recreating the activity with the extra still
			// present reloads the asset page.
			return;
		}

		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Website209214_webview_content));
		}
	}

	/** Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  MenuInflater inflater = getMenuInflater();
	  inflater.inflate(R.menu.webview_options_menu, menu);

	  // Kept for updateRefreshItem and onPageFinished, which toggle its progress view.
	  refreshItem = menu.findItem(R.id.refresh);
      // The menu can be created after a load has already started.
      if (pageLoading) {
      	updateRefreshItem();
      }

	  return super.onCreateOptionsMenu(menu);
	}

	/**
   	 * Reloads the current page when the refresh item is selected.
   	 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
		    if (webView != null) {
		        // Prefers currentUrl so that after an error, when the view shows about:blank,
		        // Refresh reloads the failed page.
		        if (currentUrl != null) {
		            webView.loadUrl(currentUrl);
		        }
		        else {
		            webView.reload();
		        }
		    }
			return true;
		}

        return super.onOptionsItemSelected(item);
    }

	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			// Shows the progress layout in place of the icon until onPageFinished clears it.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and only reaches the activity when there is
		// none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) &&
			webView != null && webView.canGoBack()) {
			webView.goBack();
		    return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saved here and restored in onCreate when no page extra is given.
			webView.saveState(outState);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		// Restarts the cookie sync that onPause stopped.
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// Other request codes, or no pending prompt, go to super unchanged.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
	    	super.onRequestPermissionsResult(
	    			requestCode, permissions, grantResults);
	    	return;
		}

    	// Geolocation permission request results.
		boolean granted = true;

		// Granted only when the array is non-empty and every entry is granted. For example,
		// [GRANTED, DENIED] denies, and an empty array also denies.
		if (grantResults.length > 0) {
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
    	}
		else {
			granted = false;
		}

		geoCallback.invoke(geoOrigin, granted, false);
		// Clearing both fields stops a later result from answering the same callback twice.
		geoCallback = null;
		geoOrigin = null;
	}
}
