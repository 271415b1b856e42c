/*
 * Robolectric tests that start the About and Website screens from launcher intents and check them
 * through their views, shadows and toasts. About is checked for its texts, for which link buttons
 * appear, and for the intents or toasts its clicks give. Website is driven through the clients and
 * download listener installed on R.id.webView1: routing links to apps, error pages with retry,
 * back navigation, a dead renderer, and history across recreation. After noAppsInstalled,
 * startActivity calls that no app can take fail, so each test checks the app path first and the
 * toast path after.
 */
package com.mivorio.dev236075.app222733;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The About and Website screens, started as the launcher starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AboutWebsiteTest {
    private static final String NAVIGATION_PAGE = "com.mivorio.dev236075.app222733.NAVIGATION_PAGE";

    private static Intent launcher(Class<? extends Activity> screen) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Names the screen as the package plus the simple class name, so each activity must sit
        // directly in the app's package.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(pkg, pkg + "." + screen.getSimpleName());
    }

    /** From now on startActivity throws ActivityNotFoundException for intents no app takes. */
    private static void noAppsInstalled() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    private static String text(Activity a, int id) {
        TextView view = a.findViewById(id);
        // Every checked text must also be visible, so a hidden view with the right text still
        // fails.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static About18576 about() {
        return Robolectric.buildActivity(About18576.class, launcher(About18576.class)).setup().get();
    }

    private static ActivityController<Website660491> website(Intent intent) {
        return Robolectric.buildActivity(Website660491.class, intent).setup();
    }

    private static WebView webView(Activity a) {
        return a.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity a) {
        return shadowOf(webView(a)).getWebViewClient();
    }

    private static String lastLoaded(Activity a) {
        return shadowOf(webView(a)).getLastLoadedUrl();
    }

    @Test
    public void aboutShowsItsTextsAndOnlyTheLinksThatAreSet() {
        About18576 a = about();
        assertEquals(a.getString(R.string.About18576_name), text(a, R.id.name));
        assertEquals(a.getString(R.string.About18576_title), text(a, R.id.title));
        String description = text(a, R.id.description);
        // The description string holds HTML. Matching the Html.fromHtml output and finding no '<'
        // proves it is shown rendered, not as markup.
        assertEquals(Html.fromHtml(a.getString(R.string.About18576_description)).toString(), description);
        assertFalse(description.contains("<"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.buttonLayout).getVisibility());
        int[] buttons = {R.id.aboutUsFacebook, R.id.aboutUsTwitter, R.id.aboutUsLinkedIn, R.id.aboutUsGooglePlus, R.id.aboutUsWebsite};
        int[] links = {R.string.About18576_facebook, R.string.About18576_twitter, R.string.About18576_linkedin,
                R.string.About18576_googleplus, R.string.About18576_website};
        int shown = 0;
        for (int i = 0; i < buttons.length; i++) {
            // A button must be VISIBLE exactly when its link string is non-empty, and GONE
            // otherwise.
            boolean set = !a.getString(links[i]).isEmpty();
            shown += set ? 1 : 0;
            assertEquals(set ? View.VISIBLE : View.GONE, a.findViewById(buttons[i]).getVisibility());
        }
        // Requires at least one set link and one empty link, so both sides of the visibility rule
        // are exercised.
        assertTrue(shown > 0 && shown < buttons.length);
    }

    @Test
    public void aboutLinksOpenTheirAppsOrSaySoInAToast() {
        About18576 a = about();
        String web = a.getString(R.string.About18576_website);
        String mail = a.getString(R.string.About18576_googleplus);
        // While an app can take them, both buttons start ACTION_VIEW with their link string as the
        // data.
        a.findViewById(R.id.aboutUsWebsite).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(web, started.getDataString());
        a.findViewById(R.id.aboutUsGooglePlus).performClick();
        started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(mail, started.getDataString());

        // After this, the same two clicks find no app. The website link's toast includes the URL,
        // the other button shows a fixed message, and nothing is started.
        noAppsInstalled();
        a.findViewById(R.id.aboutUsWebsite).performClick();
        assertEquals(a.getString(R.string.failed_to_open_url, web), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.aboutUsGooglePlus).performClick();
        assertEquals(a.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void websiteLoadsItsBundledPageOrTheNavigationPage() throws Exception {
        Website660491 w = website(launcher(Website660491.class)).get();
        String home = w.getString(R.string.Website660491_webview_content);
        // The home page comes from a string resource and must point at the bundled index page.
        assertEquals("file:///android_asset/Website660491/index.html", home);
        assertEquals(home, lastLoaded(w));
        try (InputStream in = w.getAssets().open("Website660491/index.html")) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("href=\"mivorio://"));
        }

        // A second activity started with the navigation extra loads that page from the bundled
        // folder instead of the index.
        w = website(launcher(Website660491.class).putExtra(NAVIGATION_PAGE, "/news.html")).get();
        assertEquals("file:///android_asset/Website660491/news.html", lastLoaded(w));
    }

    @Test
    public void pageLinksGoToTheirAppsOrLoadInTheView() {
        Website660491 w = website(launcher(Website660491.class)).get();
        WebViewClient c = client(w);
        WebView v = webView(w);
        // Each link must be intercepted, with shouldOverrideUrlLoading returning true, and must
        // start the given action: tel: becomes ACTION_DIAL, the others ACTION_VIEW.
        String[][] cases = {
                {"tel:+15550100", Intent.ACTION_DIAL},
                {"mailto:info@example.com?subject=Hi", Intent.ACTION_VIEW},
                {"geo:0,0?q=Main+Street", Intent.ACTION_VIEW},
                {"market://details?id=com.example.app", Intent.ACTION_VIEW},
                {"vnd.youtube:exampleVideo1", Intent.ACTION_VIEW}};
        for (String[] link : cases) {
            assertTrue(link[0], c.shouldOverrideUrlLoading(v, link[0]));
            Intent started = shadowOf(w).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            // Only the scheme-specific part is compared, so the check holds whatever scheme form
            // the started intent's data uses.
            assertEquals(android.net.Uri.parse(link[0]).getSchemeSpecificPart(), started.getData().getSchemeSpecificPart());
        }

        // An sms: link becomes ACTION_SENDTO whose data keeps only the number. The ?body= query
        // moves into the sms_body extra, with %20 decoded to a space.
        assertTrue(c.shouldOverrideUrlLoading(v, "sms:+15550100?body=Hello%20there"));
        Intent sms = shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms", sms.getData().getScheme());
        assertEquals("+15550100", sms.getData().getSchemeSpecificPart());
        assertEquals("Hello there", sms.getStringExtra("sms_body"));

        assertTrue(c.shouldOverrideUrlLoading(v, "mivorio://About18576"));
        assertEquals(About18576.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());

        // Ordinary web links return false, so the WebView loads them itself and no activity
        // starts.
        assertFalse(c.shouldOverrideUrlLoading(v, "https://www.example.com/news"));
        assertNull(shadowOf(w).getNextStartedActivity());
    }

    @Test
    public void pageLinksWithoutAnAppShowTheirToast() {
        Website660491 w = website(launcher(Website660491.class)).get();
        WebViewClient c = client(w);
        WebView v = webView(w);
        assertTrue(c.shouldOverrideUrlLoading(v, "mivorio://NoSuchScreen"));
        assertEquals(w.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen"), ShadowToast.getTextOfLatestToast());

        noAppsInstalled();
        Object[][] cases = {
                {"tel:+15550100", R.string.dialer_not_available},
                {"smsto:+15550100", R.string.no_app_found_to_open_url},
                {"mailto:info@example.com", R.string.no_email_clients_configured},
                {"geo:0,0?q=Main+Street", R.string.no_app_found_to_open_map_location},
                {"market://details?id=com.example.app", R.string.no_app_found_to_open_market_link},
                {"vnd.youtube:exampleVideo1", R.string.no_app_found_to_open_url}};
        for (Object[] link : cases) {
            // The toasts are cleared for each case, so an assertion cannot pass on an earlier
            // link's toast.
            ShadowToast.reset();
            assertTrue(c.shouldOverrideUrlLoading(v, (String) link[0]));
            // Each scheme has its own message; smsto: and vnd.youtube: share the generic one.
            assertEquals((String) link[0], w.getString((Integer) link[1]), ShadowToast.getTextOfLatestToast());
        }
        // Neither the unknown screen nor any link without an app may leave a started activity
        // behind.
        assertNull(shadowOf(w).getNextStartedActivity());
    }

    @Test
    public void failedMainPageShowsBlankAndOffersRetryWhileResumed() {
        ActivityController<Website660491> controller = website(launcher(Website660491.class));
        Website660491 w = controller.get();
        WebViewClient c = client(w);
        WebView v = webView(w);
        String page = "https://www.example.com/news";
        // After onPageStarted for the page, an error for a different URL, here a stylesheet, shows
        // no dialog.
        c.onPageStarted(v, page, null);
        c.onReceivedError(v, -2, "offline", "https://www.example.com/style.css");
        assertNull(ShadowDialog.getLatestDialog());

        // An error for the started page itself blanks the view with about:blank and shows the
        // retry dialog.
        c.onReceivedError(v, -2, "offline", page);
        assertEquals("about:blank", lastLoaded(w));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so any work the positive button posted has run before the test
        // checks that the failed page is loaded again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, lastLoaded(w));

        v.loadUrl("about:blank");
        // The refresh menu item reloads the failed page, not the about:blank now shown.
        shadowOf(w).clickMenuItem(R.id.refresh);
        assertEquals(page, lastLoaded(w));

        // Once the activity is paused, a page error still blanks the view but shows no second
        // dialog: the first dialog stays the only one shown.
        controller.pause();
        c.onReceivedError(v, -2, "offline", page);
        assertEquals("about:blank", lastLoaded(w));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backStepsThroughTheHistoryBeforeLeaving() {
        Website660491 w = website(launcher(Website660491.class)).get();
        WebView v = webView(w);
        // Two history entries allow one back step. The first back key goes back in the WebView and
        // consumes the event; the next back press finishes the activity.
        shadowOf(v).pushEntryToHistory(w.getString(R.string.Website660491_webview_content));
        shadowOf(v).pushEntryToHistory("https://www.example.com/news");
        assertTrue(v.canGoBack());
        assertTrue(w.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(v).getGoBackInvocations());
        assertFalse(v.canGoBack());
        w.onBackPressed();
        assertTrue(w.isFinishing());
    }

    @Test
    public void deadRendererLeavesTheLayoutAndBackAndSavingStillWork() {
        ActivityController<Website660491> controller = website(launcher(Website660491.class));
        Website660491 w = controller.get();
        WebView v = webView(w);
        // Returning true reports the renderer crash as handled. The WebView must be detached from
        // the layout, yet saving state, the back key and the back press must all still work.
        assertTrue(client(w).onRenderProcessGone(v, null));
        assertNull(v.getParent());
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertTrue(state.containsKey("android:viewHierarchyState"));
        w.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        w.onBackPressed();
        assertTrue(w.isFinishing());
    }

    @Test
    public void downloadsGeolocationAndHistoryAcrossRecreation() {
        ActivityController<Website660491> controller = website(launcher(Website660491.class));
        Website660491 w = controller.get();
        String file = "https://www.example.com/files/programme.pdf";
        // A download is handed to another app as ACTION_VIEW, with the file URL as the data and
        // the reported MIME type as the type.
        shadowOf(webView(w)).getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 1024);
        Intent started = shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(file, started.getDataString());
        assertEquals("application/pdf", started.getType());

        // answer[0] holds the allow flag and starts true; answer[1] records that the callback ran.
        // The prompt must be answered at once, with a denial.
        final boolean[] answer = {true, false};
        shadowOf(webView(w)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = allow;
                        answer[1] = true;
                    }
                });
        assertTrue(answer[1]);
        assertFalse(answer[0]);

        shadowOf(webView(w)).pushEntryToHistory(w.getString(R.string.Website660491_webview_content));
        shadowOf(webView(w)).pushEntryToHistory("https://www.example.com/news");
        // Recreation must restore the WebView history: the last loaded URL is the newest entry,
        // and back is still possible.
        controller.recreate();
        w = controller.get();
        assertEquals("https://www.example.com/news", lastLoaded(w));
        assertTrue(webView(w).canGoBack());

        // When no app can take it, a download shows the failed_to_open_url toast naming the file.
        noAppsInstalled();
        shadowOf(webView(w)).getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 1024);
        assertEquals(w.getString(R.string.failed_to_open_url, file), ShadowToast.getTextOfLatestToast());
    }
}
