/*
 * Shows web content in a WebView. The first page is either a bundled asset page named by an intent
 * extra, the saved WebView state, or a default URL from resources. GeoChromeClient answers page
 * location requests through the runtime permission flow. It parks the callback and origin in
 * fields until onRequestPermissionsResult or a dialog answers. LinkWebViewClient tracks loading
 * for the refresh menu item, swaps failed page loads for a blank page and a retry dialog, and
 * sends non-web schemes to other apps through intents. The lifecycle methods pause and resume the
 * WebView and cookie syncing, toggle the resumed flag and destroy the WebView.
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
import java.lang.reflect.Method;

public class Website101110 extends MivorioActivity
{

	/**
	 * Shared by every instance of this activity and used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

	/**
	 * Set in onCreate and nulled in onDestroy or after the render process dies, so later uses
	 * check it for null.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, which is why the page callbacks check it before
	 * changing the progress view.
	 */
	MenuItem refreshItem;
	/**
	 * The last non-blank URL a page load started for; refresh and Retry reload it, and connection
	 * errors are reported only when the failing URL matches it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the connection error dialog is shown only while it is
	 * true.
	 */
	private boolean resumed;
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeResolver.
	 */
	int themeId = -1;

	private int unusedState = -1;

	/**
	 * When false, sms and smsto links go to launchExternalIntent and other unknown schemes load in
	 * the WebView; when true, sms links skip that branch and non-web links reach the general
	 * external branch of handleUrl.
	 */
	private boolean externalSchemesEnabled = false;
	/**
	 * True from onPageStarted to onPageFinished, so a menu created in the middle of a load still
	 * gets the progress view.
	 */
	private boolean pageLoading = false;
	/**
	 * Read both when configuring the WebView in onCreate and on every geolocation prompt.
	 */
	private boolean geolocationEnabled = true;
	private boolean zoomEnabled = true;

	/**
	 * Holds the page's answer callback while the permission request or the rationale dialog is
	 * pending; onRequestPermissionsResult answers it and clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Request code that onRequestPermissionsResult matches to tell the location request from
	 * requests the superclass handles.
	 */
	private static final int PERMISSION_REQUEST_LOCATION = 1;
	private static String locationPermissions[] = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it. A
	 * missing method or a failed call is swallowed, and a null webView makes the call do nothing.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			}
			catch (NoSuchMethodException nsme)
			{
			}
			catch (IllegalAccessException iae)
			{
			}
			catch (InvocationTargetException ite)
			{
			}
		}
	}

	/**
	 * While a page loads, the refresh item shows the refresh_progress layout as its action view;
	 * onPageFinished sets the action view back to null.
	 */
	protected final void updateRefreshIcon()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}

	/**
	 * Handles the web storage quota and the geolocation prompts for the WebView.
	 */
	final class GeoChromeClient extends WebChromeClient
	{

		public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
												  long currentQuota, long estimatedSize,
												  long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the page's estimate whatever the current quota is, so an estimate of 5
			// MB raises the quota to 10 MB.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		/**
		 * Denies at once when geolocation is off and grants at once when both location permissions
		 * are held. Otherwise it stores the callback and origin, then either requests the
		 * permissions or first shows a rationale dialog. No answer asks the WebView to retain the
		 * decision.
		 */
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				if (ContextCompat.checkSelfPermission(Website101110.this, Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Website101110.this, Manifest.permission.ACCESS_COARSE_LOCATION)
								== PackageManager.PERMISSION_GRANTED)
				{
						// We have permission, use the simple boolean parameter, don't retain
						callback.invoke(origin, true, false);
				}
				else
				{
					// Stored before any request so the permission result or the dialog can answer
					// the page later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// When neither permission needs a rationale, the system request is shown
					// straight away.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Website101110.this, Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(Website101110.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						ActivityCompat.requestPermissions(Website101110.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
					}
					else
					{
						// Tell the user we need their location and request access
						String msg = getString(R.string.location_permission_request);
						android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Website101110.this);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{
							public final void onClick(DialogInterface dialog, int which)
							{
								// OK starts the system request, whose result arrives in
								// onRequestPermissionsResult; Cancel denies the page at once.
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website101110.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
										return;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									default:
										break;
								}
							}
						};
						dialog.setMessage(msg)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									// Dismissing the dialog without pressing a button denies the
									// page just as Cancel does.
									public final void onCancel(DialogInterface dialog)
									{
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									}
								})
								.create().show();
					}
				}
			}
			else
			{
				// Geolocation is disabled
				callback.invoke(origin, false, false);
			}
		}

	}

	/**
	 * Tracks the page loading state, reports connection errors and routes URLs by scheme.
	 */
	final class LinkWebViewClient extends WebViewClient
	{
		/**
		 * The last URL loaded or handed to another app; the about:blank branch of handleUrl uses
		 * it to go back. It starts empty.
		 */
		String lastLoadedUrl = "";

		private LinkWebViewClient()
		{
		}

		public final void onLoadResource(WebView view, String url)
		{
		}

		/**
		 * Ends the loading state, removes the progress view and flushes cookies to storage.
		 */
		public final void onPageFinished(WebView view, String url)
		{
			pageLoading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

			CookieSyncManager.getInstance().sync();

			// showConnectionError loads this blank page; once it finishes the back history is
			// cleared, so onKeyDown no longer goes back inside the WebView.
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// The blank page never replaces currentUrl, so refresh and Retry still load the page
			// that failed.
			if (!url.equals("about:blank"))
				currentUrl = url;
			pageLoading = true;
			updateRefreshIcon();
		}

		/**
		 * Dialogs for all connection errors
		 */
		@Override
		public final void onReceivedError(final WebView webview, int errorId, String description, final String failingUrl)
		{
			// Both onReceivedError overloads pass the failing URL to showConnectionError.
			showConnectionError(webview, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(final WebView webview, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();
			showConnectionError(webview, request.getUrl().toString());
		}

		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// The WebView cannot be used anymore, release it
			// Return true so the app doesn't crash
			if (webView != null)
			{
				// Later lifecycle and menu code checks webView for null because it is dropped
				// here.
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void showConnectionError(final WebView webview, final String failingUrl)
		{
			// Only report errors for the page currently being loaded
			if (currentUrl != null && currentUrl.equals(failingUrl))
			{
				// The blank page replaces the error page whether or not a dialog can be shown.
				webview.loadUrl("about:blank");
				// In the background, the blank page is loaded with no prompt; the dialog appears
				// only while the activity is resumed and not finishing.
				if (resumed && !isFinishing())
				{
					android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Website101110.this);
					alert.setTitle("No Internet connection");
					alert.setMessage("Please check your connection and try again.");
					alert.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// Retry reloads currentUrl as it is when the button is pressed.
							if (currentUrl != null)
								webview.loadUrl(currentUrl);
						}
					});
					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					alert.create().show();
				}
			}
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is consumed without loading anything.
			if (url != null && !url.equals(""))
			{
				Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			}
			// Ignore load request, return true to tell WebView we handled it
			lastLoadedUrl = url;
			return true;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrl(view, request.getUrl());
		}

		/**
		 * Returns false to let the WebView load the URL itself, true when the link was handled
		 * here. The checks run in order: app URIs, tel, sms and smsto when external schemes are
		 * off, mailto, geo, market, vnd.youtube, the general external branch, the asset base URL
		 * and about:blank. Any other URL is remembered and loaded.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isAppUri(uri))
			{
				// When IntentHelper cannot open the URI, a toast shows its display form; either
				// way the WebView does not load it.
				if (!IntentHelper.openUri(Website101110.this, uri))
				{
					String displayUrl = UriUtils.toDisplayString(uri);
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
				}
				lastLoadedUrl = uri.toString();
				return true;
			}

			// tel links always open the dialer on the converted dial URI, whatever
			// externalSchemesEnabled is set to.
			if ("tel".equals(scheme))
			{
				// Open the dialer to the specified telephone number
				Uri intentUri = IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432);
				startActivitySafely(Intent.ACTION_DIAL, intentUri, R.string.dialer_not_available);
				return true;
			}

			if (!externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				launchExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}

			// Open an email client to allow the user to send a message
			if ("mailto".equals(scheme))
			{
				Uri intentUri = IntentFactory.buildUri(uri, 5418);
				startActivitySafely(Intent.ACTION_VIEW, intentUri, R.string.no_email_clients_configured);
				return true;
			}

			// geo: scheme is used to provide a map location
			if ("geo".equals(scheme))
			{
				Uri intentUri = IntentFactory.buildUri(uri, 5418);
				startActivitySafely(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_map_location);
				return true;
			}

			// market: scheme is used to open Google Play
			if ("market".equals(scheme))
			{
				Uri intentUri = IntentFactory.buildUri(uri, 5432);
				startActivitySafely(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_market_link);
				return true;
			}

			// vnd.youtube scheme is used to open YouTube
			if ("vnd.youtube".equals(scheme))
			{
				Uri intentUri = IntentFactory.buildUri(uri, 5383);
				startActivitySafely(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_url);
				return true;
			}

			// Open external link via intent if requested
			if (externalSchemesEnabled)
			{
				// Declared outside the try so the catch can tell how far the attempt got and name
				// the right URL in its toast.
				Uri externalUri = null;
				String externalUrl = null;
				try
				{
					// Web links stay in the WebView
					if (UriUtils.isWebUri(uri))
					{
						lastLoadedUrl = url;
						return false;
					}
					externalUri = IntentFactory.toExternalUri(uri);
					externalUrl = externalUri.toString();
					try
					{
						// With no app for the link, a toast is shown, but the link still counts as
						// handled.
						IntentHelper.openUrl(view.getContext(), externalUrl);
					}
					catch (ActivityNotFoundException anfe)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastLoadedUrl = externalUrl;
					return true;
				}
				catch (Exception e)
				{
					String displayUrl;
					if (UriUtils.isWebUri(uri))
					{
						displayUrl = UriUtils.formatForDisplay(UriUtils.toDisplayString(uri));
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
						lastLoadedUrl = url;
					}
					else if (externalUri != null)
					{
						// Display the URL we actually tried to open
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
						lastLoadedUrl = externalUrl;
					}
					else
					{
						displayUrl = UriUtils.toDisplayString(uri);
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
						lastLoadedUrl = url;
					}
					return true;
				}
			}

			// The asset base URL always loads in the WebView and leaves lastLoadedUrl unchanged.
			if ("file:///android_asset/webkit/".equals(url))
			{
				return false;
			}

			if ("about:blank".equalsIgnoreCase(url))
			{
				// Go back to the last URL, handling it again if it used one of the known schemes
				boolean knownScheme = false;
				// If lastLoadedUrl used one of the listed schemes, it is routed through handleUrl
				// again to reopen it outside; otherwise the WebView loads it.
				Uri previousUri = Uri.parse(lastLoadedUrl);
				if (previousUri != null)
				{
					String previousScheme = previousUri.getScheme();
					// This list has to match the scheme branches above, plus "mivorio"; a new
					// scheme branch needs an entry here too.
					knownScheme = "mivorio".equals(previousScheme) ||
							"tel".equals(previousScheme) ||
							"mailto".equals(previousScheme) ||
							"geo".equals(previousScheme) ||
							"market".equals(previousScheme) ||
							"vnd.youtube".equals(previousScheme) ||
							"sms".equals(previousScheme) ||
							"smsto".equals(previousScheme);
				}
				if (knownScheme)
					handleUrl(view, previousUri);
				else
					view.loadUrl(lastLoadedUrl);
				return true;
			}
			// Any other URL becomes the return target for about:blank and loads in the WebView.
			lastLoadedUrl = url;
			return false;
		}

		@SuppressLint("NewApi")
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Records the URI in lastLoadedUrl before starting, so about:blank can return to it. On
		 * any failure it shows the given message unless the id is 0, and returns false; callers
		 * ignore the result.
		 */
		private boolean startActivitySafely(String action, Uri uri, int errorMessageId)
		{
			lastLoadedUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				if (errorMessageId != 0)
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Works like startActivitySafely, but IntentHelper.createIntent builds the intent from the
		 * URI and scheme, and failure always shows the same toast.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme)
		{
			lastLoadedUrl = uri.toString();
			try
			{
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website101110_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Configures the WebView and then picks the first page. The chrome and view clients are set
	 * before any load, so page callbacks and URL routing apply to the first page too.
	 */
	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Still at its initial value, so the theme is resolved.
		if (themeId == -1)
			themeId = ThemeResolver.resolve(this);

		setToolbarTitle(R.string.Website101110_activity_title);

		// The CookieSyncManager instance must exist before onPageFinished, onPause and onResume
		// call getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new GeoChromeClient());

		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new LinkWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// The mixed content mode and third-party cookie settings are applied only from API 21.
		if (Build.VERSION.SDK_INT >= 21)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			final CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled drives pinch zoom, overview mode and the wide viewport together, while the
		// on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);

		// Whether the WebView should load pages in overview mode
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		// Whether the WebView should enable support for the "viewport" HTML meta tag or should use a wide viewport
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are not saved here. The URL goes to an app that views its MIME type, then to a
		// browser through IntentHelper, and a toast is the last fallback.
		webView.setDownloadListener(new DownloadListener()
		{
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					// The requested file type cannot be opened, open in a browser instead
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

		// Order of precedence: a non-empty NAVIGATION_PAGE extra appended to the asset path, then
		// the saved WebView state, then the default URL resource. The extra is checked first, so
		// it also wins when the activity is recreated.
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			navigationPage = intent.getStringExtra("com.mivorio.dev22397.app218710.NAVIGATION_PAGE");
		}

		if (navigationPage != null && !navigationPage.equals(""))
		{
			String url = "file:///android_asset/Website101110" + navigationPage;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			String url = getString(R.string.Website101110_webview_content);
			webView.loadUrl(url);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// If a load started before the menu existed, the progress view is applied now.
		if (pageLoading)
			updateRefreshIcon();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
	}

	@Override
	public void onDestroy()
	{
		// The null check covers a WebView already destroyed after a render process crash.
		if (webView != null)
		{
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
	{
		// Back walks the WebView history first and leaves the activity only when there is nothing
		// to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, keyEvent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == R.id.refresh)
		{
			if (webView != null)
			{
				// Refresh loads currentUrl rather than the page on screen, so after a connection
				// error it retries the failed page, not the blank one.
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pauses the WebView through reflection and stops cookie syncing; clearing resumed
		// suppresses error dialogs while in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The result goes to the page only when a geolocation prompt is still waiting; otherwise
		// the superclass handles it.
		if (requestCode == PERMISSION_REQUEST_LOCATION &&
				pendingGeoCallback != null &&
				pendingGeoOrigin != null)
		{
			boolean permitted = false;
			// An empty result array denies access; otherwise every permission must be granted, so
			// a denied fine permission with a granted coarse one still denies.
			if (grantResults.length > 0)
			{
				permitted = true;
				for (int result : grantResults)
				{
					if (result != PackageManager.PERMISSION_GRANTED)
					{
						permitted = false;
						break;
					}
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, permitted, false); // permitted, don't retain
			// Both fields are cleared so a later result with this code falls through to the
			// superclass.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// Mirrors onPause: resumes the WebView and cookie syncing and lets connection error
		// dialogs show again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the back and forward state that onCreate restores when no navigation extra is
		// given.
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

	@Override
	protected void setContentView()
	{
		// The layout must contain webView1, which onCreate looks up and uses without a null check.
		setContentView(R.layout.webview_main);
	}
}
