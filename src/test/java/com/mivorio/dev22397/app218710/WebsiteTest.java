/*
 * Runs every web-page screen, each found by its id as the activity class Website<id>, through the
 * same checks: the start page and going up from the dashboard, links and downloads through the
 * WebViewClient and DownloadListener, the loading spinner and the retry after an error, the
 * geolocation permission flow, and the navigation-page extra with restore and back. Each test
 * loops over IDS with a fresh activity per id, and every assertion message starts with the id, so
 * a failure names its variant. NO_GEOLOCATION and the two PATH_CHECK lists choose, per id, which
 * outcome is expected. Robolectric's shadows record what the WebView loads and which activities
 * and permission requests the screens start.
 */
package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.List;

/** The 32 web-page screens: start page, links, downloads, load errors, geolocation and navigation. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * 32 ids; each needs a Website<id> activity class and an asset file Website<id>/index.html, or
     * the tests below fail for that id.
     */
    private static final List<String> IDS = Arrays.asList("101074", "101104", "101107", "101110", "101112",
            "101123", "101126", "101130", "101132", "101139", "101141", "101142", "101143", "101145", "151964",
            "151965", "209214", "209216", "209217", "209218", "209219", "209220", "209221", "209222", "209223",
            "446045", "446046", "446047", "446048", "446049", "446050", "446051");
    // Variants with geolocation off, and those that check the NAVIGATION_PAGE path (gaps/website.md §4)
    private static final List<String> NO_GEOLOCATION = Arrays.asList("151964", "209214", "209216", "209218", "209219");
    /**
     * Both PATH_CHECK lists refuse a path that leaves the asset folder. They differ only in what a
     * recreated screen then shows: the start page here, or the saved page in PATH_CHECK_RESTORE.
     */
    private static final List<String> PATH_CHECK_START_PAGE = Arrays.asList("101126", "101139", "101141");
    private static final List<String> PATH_CHECK_RESTORE = Arrays.asList("101143", "209220", "446051");
    private static final String NAVIGATION_PAGE = "com.mivorio.dev22397.app218710.NAVIGATION_PAGE";
    /**
     * The order matters: the requested permissions are compared with this array as a list, and
     * reply pairs its results with these names by index.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();

    private static String startPage(String id) {
        return "file:///android_asset/Website" + id + "/index.html";
    }

    private ActivityController<? extends Activity> controller(String id, Intent intent) throws Exception {
        // An id with no matching class makes Class.forName throw ClassNotFoundException, which
        // fails the test.
        Class<? extends Activity> type = Class.forName(app.getPackageName() + ".Website" + id).asSubclass(Activity.class);
        // Without an intent, a plain launch intent with no extras is built for the class.
        return Robolectric.buildActivity(type, intent != null ? intent : new Intent(app, type));
    }

    private Activity open(String id) throws Exception {
        return controller(id, null).setup().get();
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static ShadowWebView web(Activity activity) {
        return shadowOf(webView(activity));
    }

    @Test
    public void eachScreenOpensFromTheDashboardWithItsStartPageAndGoesUpToIt() throws Exception {
        DashboardActivity dashboard = AppStartTest.openDashboard();
        for (String id : IDS) {
            // The class built comes from the intent that the dashboard entry starts, so an entry
            // that starts the wrong screen fails here.
            Intent intent = AppStartTest.tapEntry(dashboard, app.getPackageName() + ".Website" + id);
            Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            assertEquals(id, startPage(id), web(screen).getLastLoadedUrl());
            assertEquals(id, app.getString(app.getResources().getIdentifier("Website" + id + "_activity_title",
                    "string", app.getPackageName())), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
            // Opening and closing the asset only checks that it exists; a missing file throws
            // IOException.
            app.getAssets().open("Website" + id + "/index.html").close();

            // The toolbar's home item must start the dashboard and finish this screen.
            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertEquals(id, DashboardActivity.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(id, screen.isFinishing());
        }
    }

    @Test
    public void linksStartTheirAppOrToastWhenNoneHandlesThem() throws Exception {
        // Columns: the link, the action the started intent must have, and the toast expected when
        // no app handles the link. null means the generic text "Could not open" followed by the
        // link.
        String[][] links = {
                {"mivorio://page/1", Intent.ACTION_VIEW, null},
                {"tel:+15550100", Intent.ACTION_DIAL, "No dialer available"},
                {"sms:+15550100", Intent.ACTION_VIEW, "No app found to open the link"},
                {"smsto:+15550100", Intent.ACTION_SENDTO, "No app found to open the link"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, "No email app is set up"},
                {"geo:0,0?q=park", Intent.ACTION_VIEW, "No app found to open the map location"},
                {"market://details?id=example", Intent.ACTION_VIEW, "No app found to open the store link"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "No app found to open the link"}};
        for (String id : IDS) {
            Activity activity = open(id);
            WebView view = webView(activity);
            WebViewClient client = web(activity).getWebViewClient();
            ShadowActivity screen = shadowOf(activity);
            for (String[] link : links) {
                // true means the client takes over the link and starts an intent, instead of
                // letting the WebView load it.
                assertTrue(id + link[0], client.shouldOverrideUrlLoading(view, link[0]));
                Intent started = screen.getNextStartedActivity();
                assertEquals(id + link[0], link[1], started.getAction());
                // the same address, though the number of a tel: link may come escaped
                Uri sent = Uri.parse(link[0]);
                assertEquals(id + link[0], sent.getScheme(), started.getData().getScheme());
                // Both sides are parsed and compared by scheme and scheme-specific part, so an
                // escaped form of the same address still matches.
                assertEquals(id + link[0], sent.getSchemeSpecificPart(), started.getData().getSchemeSpecificPart());
            }
            // An https address stays in the WebView: nothing is started for it.
            assertFalse(id, client.shouldOverrideUrlLoading(view, "https://example.com/"));
            assertNull(id, screen.getNextStartedActivity());

            // With checkActivities(true), startActivity throws when no activity resolves the
            // intent, and that failure is what must produce each toast. It is set back to false so
            // that the next id starts with the default.
            shadowOf(app).checkActivities(true);
            for (String[] link : links) {
                client.shouldOverrideUrlLoading(view, link[0]);
                String toast = link[2] != null ? link[2] : "Could not open " + link[0];
                assertEquals(id + link[0], toast, ShadowToast.getTextOfLatestToast());
            }
            shadowOf(app).checkActivities(false);
        }
    }

    @Test
    public void downloadGoesToAnAppForItsTypeElseOpensTheUrl() throws Exception {
        String url = "https://example.com/file.pdf";
        // A viewer activity is registered with a VIEW filter for the https scheme and no data
        // type, so it matches the bare URL but not an intent typed application/pdf.
        ComponentName viewer = new ComponentName("example.viewer", "example.viewer.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        for (String id : IDS) {
            Activity activity = open(id);
            // Resolution isn't checked yet, so the first intent, which carries the PDF type,
            // counts as started.
            web(activity).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 10);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(id, "application/pdf", started.getType());
            assertEquals(id, url, started.getDataString());

            shadowOf(app).checkActivities(true);
            // Now the typed intent resolves to no app, and the expected intent is a VIEW of the
            // bare URL with no type, which the https filter matches.
            web(activity).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 10);
            started = shadowOf(activity).getNextStartedActivity();
            assertNull(id, started.getType());
            assertEquals(id, url, started.getDataString());
            // no app for the type nor for the address
            web(activity).getDownloadListener().onDownloadStart("ftp://example.com/file.pdf", "", "", "application/pdf", 10);
            // An ftp address with a PDF type matches neither the type nor the filter, so only the
            // toast is expected.
            assertEquals(id, app.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
            shadowOf(app).checkActivities(false);
        }
    }

    @Test
    public void loadingSpinsRefreshAndAFailedPageOffersRetry() throws Exception {
        String url = "https://example.com/";
        for (String id : IDS) {
            Activity activity = open(id);
            // Lets pending main-looper work finish before the toolbar menu and the client are
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            WebView view = webView(activity);
            WebViewClient client = web(activity).getWebViewClient();
            MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            client.onPageStarted(view, url, null);
            // A non-null action view on the refresh item marks a page that is still loading; it is
            // cleared once the page finishes.
            assertNotNull(id, refresh.getActionView());
            client.onPageFinished(view, url);
            assertNull(id, refresh.getActionView());

            view.loadUrl(startPage(id));
            activity.onOptionsItemSelected(refresh);
            assertEquals(id, url, web(activity).getLastLoadedUrl());

            // a failed part of the page is no failed page
            client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "", "https://example.com/logo.png");
            // An error for a part of the page, such as an image, must open no dialog; the reset at
            // the end of each pass keeps this check from seeing an earlier id's dialog.
            assertNull(id, ShadowDialog.getLatestDialog());
            client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "", url);
            // An error for the page itself replaces it with about:blank, then the dialog's
            // positive button loads the failed address again.
            assertEquals(id, "about:blank", web(activity).getLastLoadedUrl());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(id, "Please check your connection and try again.",
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(id, url, web(activity).getLastLoadedUrl());
            ShadowDialog.reset();
        }
    }

    /** Records the answer that a page gets to its geolocation request. */
    private static class Answer implements GeolocationPermissions.Callback {
        /**
         * Boolean rather than boolean, so null means the page has not been answered yet.
         */
        Boolean allowed;

        @Override
        public void invoke(String origin, boolean allow, boolean retain) {
            // Every request in these tests comes from this origin, so any other origin fails the
            // test.
            assertEquals("https://example.com", origin);
            allowed = allow;
        }
    }

    private static Answer ask(Activity activity) {
        Answer answer = new Answer();
        web(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", answer);
        return answer;
    }

    /** Delivers the answer to the screen's permission request (code 1) the way the system does. */
    private static void reply(Activity activity, int... results) {
        // Builds the result the way a permission request's answer is delivered: the names and
        // results as these extras, dispatched to the internal requestPermissions receiver. The
        // results pair with LOCATION by index, and an empty array means no answer at all.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", LOCATION)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Request code 1 must match the code the screen used for its request, which the test
        // checks beforehand.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 1, Activity.RESULT_OK, data);
    }

    @Test
    public void geolocationIsGrantedWithBothPermissionsElseAskedFor() throws Exception {
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        for (String id : IDS) {
            boolean enabled = !NO_GEOLOCATION.contains(id);
            Activity activity = open(id);
            Answer answer = ask(activity);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Variants with geolocation off make no request and answer false at once; the others
            // leave the answer open (null) until the permission result comes.
            assertEquals(id, enabled, request != null);
            if (!enabled) {
                assertEquals(id, false, answer.allowed);
                continue;
            }
            assertNull(id, answer.allowed);
            assertEquals(id, 1, request.requestCode);
            assertEquals(id, Arrays.asList(LOCATION), Arrays.asList(request.requestedPermissions));
            // granted plus denied: a single missing permission is enough to refuse.
            reply(activity, granted, denied);
            assertEquals(id, false, answer.allowed);
            answer = ask(activity);
            // An empty result, as when the request is dismissed, also refuses.
            reply(activity);
            assertEquals(id, false, answer.allowed);
            answer = ask(activity);
            reply(activity, granted, granted);
            assertEquals(id, true, answer.allowed);

            // with a rationale due, the dialog asks first; its negative button denies
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], true);
            // With a rationale due, asking shows the explanation dialog before any permission
            // request.
            answer = ask(activity);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(id, app.getString(R.string.location_permission_request),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(id, false, answer.allowed);
            answer = ask(activity);
            request = shadowOf(activity).getLastRequestedPermission();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The positive button goes on to a new permission request, so the last recorded
            // request is no longer the one from before the click.
            assertNotSame(id, request, shadowOf(activity).getLastRequestedPermission());
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], false);

            // With both permissions already held, the page is allowed at once; they are denied
            // again afterwards so the next id starts without them.
            shadowOf(app).grantPermissions(LOCATION);
            assertEquals(id, true, ask(activity).allowed);
            shadowOf(app).denyPermissions(LOCATION);
        }
    }

    @Test
    public void navigationPageOpensALocalPageAndBackWalksTheHistory() throws Exception {
        for (String id : IDS) {
            // One intent object is reused: each putExtra below replaces NAVIGATION_PAGE on it.
            Intent intent = new Intent().setClassName(app, app.getPackageName() + ".Website" + id);
            Activity activity = controller(id, intent.putExtra(NAVIGATION_PAGE, "/page.html")).setup().get();
            assertEquals(id, "file:///android_asset/Website" + id + "/page.html", web(activity).getLastLoadedUrl());

            // a path out of the asset folder: refused by the variants that check it
            String outside = "/../Website101074/index.html";
            ActivityController<? extends Activity> escaped = controller(id, intent.putExtra(NAVIGATION_PAGE, outside)).setup();
            boolean checked = PATH_CHECK_START_PAGE.contains(id) || PATH_CHECK_RESTORE.contains(id);
            assertEquals(id, checked ? startPage(id) : "file:///android_asset/Website" + id + outside,
                    web(escaped.get()).getLastLoadedUrl());

            // recreated: the refused path gives the start page (§4 D2) or the saved page (D3)
            String page = "file:///android_asset/Website" + id + "/page.html";
            // Pushing a page into the history gives the recreated screen a saved page to restore.
            web(escaped.get()).pushEntryToHistory(page);
            // recreate keeps the same intent, so the refused path is still in the extra when the
            // screen comes back.
            escaped.recreate();
            assertEquals(id, PATH_CHECK_START_PAGE.contains(id) ? startPage(id) : PATH_CHECK_RESTORE.contains(id) ? page
                    : "file:///android_asset/Website" + id + outside, web(escaped.get()).getLastLoadedUrl());

            // Without the extra, every variant reloads the saved page after it is recreated.
            ActivityController<? extends Activity> plainController = controller(id, null).setup();
            web(plainController.get()).pushEntryToHistory(page);
            plainController.recreate();
            assertEquals(id, page, web(plainController.get()).getLastLoadedUrl());
            Activity plain = plainController.get();
            web(plain).setCanGoBack(true);
            // While the WebView can go back, the back key is handled (true) and goBack is called
            // exactly once.
            assertTrue(id, plain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(id, 1, web(plain).getGoBackInvocations());
            web(plain).setCanGoBack(false);
            // Once it can't go back, the key no longer calls goBack, so the count stays at 1.
            plain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(id, 1, web(plain).getGoBackInvocations());
            // With no history left, back finishes the screen.
            plain.onBackPressed();
            assertTrue(id, plain.isFinishing());
        }
    }

    @Test
    public void backAfterThePageRendererIsGoneLeavesTheScreen() throws Exception {
        for (String id : IDS) {
            Activity activity = open(id);
            // After the renderer is gone, the back key and back press together must still finish
            // the screen; the detail argument is null here.
            web(activity).getWebViewClient().onRenderProcessGone(webView(activity), null);
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.onBackPressed();
            assertTrue(id, activity.isFinishing());
        }
    }
}
