/*
 * Shows a single web page in a WebView inside a toolbar activity, with a refresh menu item and a
 * content ad slot. onCreate configures the WebView and installs AppWebViewClient and
 * AppChromeClient. It then loads an asset path from the launch intent, the saved WebView state, or
 * the page named by a string resource. AppWebViewClient sends special URL schemes to other apps,
 * tracks currentUrl and lastUrl, and replaces a failed page with about:blank plus a retry dialog.
 * The chrome client and onRequestPermissionsResult share geoCallback and geoOrigin across a
 * runtime location permission request.
 */
package com.mivorio.dev236075.app222733;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website660491 extends MivorioActivity {

    WebView webView;
    /**
     * Set only in onCreateOptionsMenu and null until then, so showLoadingState and onPageFinished
     * check it before touching the action view.
     */
    MenuItem refreshItem;
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeHelper only while it still holds -1.
     */
    int themeId = -1;
    private int pageIndex = -1;
	
	/**
	 * While false, sms and smsto links go through startExternalIntent and the external-links
	 * branch of handleUrl never runs. When true, sms links fall through into that branch instead.
	 */
	private boolean externalLinks = false;
	
	/**
	 * True from onPageStarted until onPageFinished, so a menu built mid-load can still show the
	 * progress spinner.
	 */
	private boolean loadingPage = false;
	/**
	 * While false, the WebView setting stays off and every geolocation prompt is answered with a
	 * denial.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all four zoom and viewport settings in onCreate at once.
	 */
	private boolean zoomEnabled = false;
	/**
	 * Holds the WebView's pending geolocation answer while a permission request is outstanding;
	 * onRequestPermissionsResult invokes it and clears both fields.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
    /**
     * Last non-blank URL whose load started; used for error matching, Retry and refresh.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is set.
     */
    private boolean resumed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only resolves the theme when no value was assigned before onCreate.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        setToolbarTitle(R.string.Website660491_activity_title);


        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume, which throw IllegalStateException without an instance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppChromeClient());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

        webView.setWebViewClient(new AppWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and the third-party cookie switch exist only from API 21, so older
        // devices skip both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

		// With zoomEnabled false, pinch zoom is off and the page is laid out at the view's width.
		// The on-screen zoom buttons stay hidden even when zoom is on.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app that views the URL with its MIME type. If none exists,
        // the URL alone is opened through IntentUtils.openUrl.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ane) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String url = "";
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("com.mivorio.dev236075.app222733.NAVIGATION_PAGE");
        }

        if (url == null || url.equals(""))
        {
            if (savedInstanceState == null)
            {
                webView.loadUrl(getString(R.string.Website660491_webview_content));
            } else {
                webView.restoreState(savedInstanceState);
            }
        } else {
            url ="file:///android_asset/Website660491" + url;
            webView.loadUrl(url);
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdSettings.AdSlot.CONTENT);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Repeats the content ad request into the same layout once the base class signals a
        // delayed load.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdSettings.AdSlot.CONTENT);
    }

    protected final void showLoadingState() {
        if (refreshItem != null) {
            // Swaps the refresh icon for a spinner; onPageFinished restores the icon by clearing
            // the action view.
            refreshItem.setActionView(new android.widget.ProgressBar(Website660491.this));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first. Only with no history, or with no WebView
        // after a renderer crash, does the default Back behaviour run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack())
            {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private final class AppWebViewClient extends WebViewClient {

        /**
         * Last URL handleUrl handed off or let through; an about:blank navigation uses it to
         * re-forward or resume.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag, restores the refresh icon and flushes cookies to storage.
            loadingPage = false;
            if (refreshItem != null) {
                refreshItem.setActionView(null);
            }

            CookieSyncManager.getInstance().sync();

            // Once the error placeholder about:blank finishes, the whole back/forward list is
            // wiped, so Back cannot return to the blank or failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl on the failed page, which Retry and refresh
            // then reload.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loadingPage = true;
            showLoadingState();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24+ variant; it shares all routing with the string variant through handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels a null or empty URL instead of loading it.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }


        /**
         * Returning true keeps the WebView from loading the URL because it was handled here; false
         * lets the WebView load it. Scheme checks come before the externalLinks branch, so a
         * mailto link always goes to a mail app whatever externalLinks holds.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // Links that UrlUtils.isMivorioLink accepts are opened by IntentUtils and are never
            // loaded in the WebView; a toast reports a failed open.
            if (UrlUtils.isMivorioLink(uri)) {
                if (!IntentUtils.openMivorioLink(Website660491.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinks) {
                Uri externalUri = null;
                try {
                    if (UrlUtils.isInternalUrl(uri))
                    {
                        lastUrl = urlString;
                        return false;
                    }

                    externalUri = IntentFactory.toExternalUri(uri);
                    String intentUrl = externalUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                } catch (Exception e) {
                    if (UrlUtils.isInternalUrl(uri))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                        return true;
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUri.toString();
                        return true;
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                    return true;
                }
           } else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                Uri last = Uri.parse(lastUrl);
                boolean forwarding = false;
                if (last != null)
                {
                    String lastScheme = last.getScheme();
                    forwarding = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (forwarding)
                {
                    handleUrl(view, last);
                    return true;
                } else {
                    view.loadUrl(lastUrl);
                    return true;
                }
            } else {
                // Any other URL is recorded and left to the WebView.
                lastUrl = urlString;
                return false;
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Both error callbacks funnel into handleLoadError, which filters by URL.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        private void handleLoadError(final WebView view, String failingUrl) {
            // Acts only when the failing URL is the main page in currentUrl; failed images or
            // scripts carry other URLs and are ignored. Loading about:blank hides the WebView's
            // own error page, and onPageStarted leaves currentUrl on the failed URL for Retry.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // Only show the dialog while the activity is resumed and not finishing
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(Website660491.this);
                    b.setTitle("No Internet connection");
                    b.setMessage("Please check your connection and try again.");
                    b.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reloads the page that failed, which currentUrl still holds.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    b.create().show();
                }
            }
        }

        /**
         * Returning true keeps the app process alive when the renderer dies. The dead view is taken
         * out of the layout; afterwards webView is null, which Back, refresh, saving the state and
         * invokeWebViewMethod check for.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * lastUrl is recorded before the attempt so a following about:blank re-forwards to this
         * target. Any exception, not just a missing activity, is caught, and errorMessageId 0
         * suppresses the toast.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        private boolean startExternalIntent(Uri uri, String scheme) {
            // Same pattern as startIntentWithFallback, but the intent comes from
            // IntentUtils.createSmsIntent with the link's scheme, and failure always shows the
            // generic toast.
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * One static checker is shared by every instance of this activity for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource instead of code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private final class AppChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 1,000,000 bytes yields a quota of
            // 2,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Allowing the origin at once needs both fine and coarse location to be granted. Each
            // invoke passes false as its last argument, so the WebView does not retain the
            // decision and asks again next time.
            if (geolocationEnabled) {
                if ((ContextCompat.checkSelfPermission(Website660491.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        || (ContextCompat.checkSelfPermission(Website660491.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    // We don't have permission, so save the callback
                    geoCallback = callback;
                    geoOrigin = origin;

                    // We don't have permission to fine or coarse location
                    // Check if we need to show the request explanation first
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website660491.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Website660491.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Yes, show a popup
                        String question = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Request code 1 routes the result to the matching case in
                                    // onRequestPermissionsResult.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask for permission
                                        ActivityCompat.requestPermissions(Website660491.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Return false
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Return false
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        // The dialog's OK, Cancel and dismissal all lead either to the permission
                        // request or to a denial of the stored callback.
                        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(Website660491.this);
                        b.setMessage(question);
                        b.setPositiveButton(android.R.string.ok, listener);
                        b.setNegativeButton(android.R.string.cancel, listener);
                        b.setOnCancelListener(cancelListener);
                        b.create().show();
                    } else {
                        // Ask for permission
                        ActivityCompat.requestPermissions(Website660491.this, locationPermissions, 1);
                    }
                } else {
                    // Yes, return true
                    callback.invoke(origin, true, false);
                }
            } else {
                // Geolocation is disabled, so return false
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * getMethod finds only public no-argument methods. A missing method or a failed call is
     * swallowed, so onPause and onResume never throw from here and do nothing once the WebView is
     * gone.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            // Calls the named public WebView method by reflection
            try {
                Method method = WebView.class.getMethod(methodName);
                try {
                    method.invoke(webView);
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            } catch (NoSuchMethodException e) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The menu can be built after onPageStarted has already fired; without the check below,
        // the first load would show no spinner.
        refreshItem = menu.findItem(R.id.refresh);

        if (loadingPage) {
            showLoadingState();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Loading currentUrl instead of calling reload means refresh returns to a failed page
            // rather than reloading the about:blank placeholder. reload is used only before any
            // page has started.
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops periodic cookie syncing; resumed is cleared so error
        // dialogs stop appearing.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause in reverse, setting resumed last.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The saved back/forward list is what onCreate restores when no page extra is given;
        // nothing is saved after a renderer crash.
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics uses the same string resource as the toolbar title.
        return getString(R.string.Website660491_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }


    // Handle runtime permission requests
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    @Override
    protected void setContentView() {
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    /**
     * The request counts as granted only if every result is granted, so fine granted with coarse
     * denied gives false. An empty result array, as from an interrupted request, also gives false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (geoCallback != null && geoOrigin != null) {
                    boolean granted = false;
                    if (grantResults.length > 0) {
                        granted = true;
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }
                    // The callback and origin are cleared after answering, so a later result with
                    // code 1 and no pending prompt goes to the superclass.
                    geoCallback.invoke(geoOrigin, granted, false);
                    geoCallback = null;
                    geoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
