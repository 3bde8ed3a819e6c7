/*
 * Shows one web page in a WebView, loaded from a bundled asset named by an intent extra, from
 * saved state, or from a configured URL, and sends link taps either to other apps or back to the
 * WebView. UrlLoadingClient picks how each navigation is handled and records the last target in
 * lastUrl, so a later about:blank load can replay it. ChromeEventClient answers page location
 * prompts, and onRequestPermissionsResult finishes them through pendingGeoCallback,
 * pendingGeoOrigin and request code 1. The page callbacks and onCreateOptionsMenu share
 * pageLoading and refreshMenuItem, so the refresh indicator stays right whichever of them runs
 * first.
 */
package com.mivorio.dev453956.app932755;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website700646 extends MivorioActivity {

    /**
     * -1 means not yet resolved; onCreate fills it from ActivityStateResolver only while it still
     * holds -1.
     */
    int sectionIndex = -1;

    /**
     * Both permissions are requested together under request code 1, and geolocation counts as
     * granted only if every result comes back granted.
     */
    private static String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Static, so every instance of this activity shares one reachability helper.
     */
    private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();

    WebView webView;
    MenuItem refreshMenuItem;

    /**
     * When true, ordinary links not caught by an earlier branch of handleUrlOverride leave the
     * WebView unless UriChecks.shouldStayInWebView keeps them. It also turns off the sms branch,
     * so sms links fall through to that same external branch.
     */
    private boolean externalHandlerEnabled = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it so the
     * indicator still appears if the menu is inflated while a page is loading.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    /**
     * Read once in onCreate, where it drives five zoom and viewport settings.
     */
    private boolean zoomEnabled = true;

    /**
     * These hold a location prompt while a permission request or rationale dialog is still open.
     * onRequestPermissionsResult answers the prompt with them and then clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Calls a no-argument WebView method via reflection, ignoring any failure
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public methods; if the method is missing, the call does
                // nothing.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (final NoSuchMethodException e) {
            } catch (final IllegalAccessException e) {
            } catch (final InvocationTargetException e) {
            }
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored refreshMenuItem, which is why that method
     * checks pageLoading again.
     */
    protected final void showRefreshIndicator() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website700646_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static helper with the key "material".
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (sectionIndex == -1)
            sectionIndex = ActivityStateResolver.resolve(this);

        setToolbarTitle(R.string.Website700646_activity_title);

        // The instance must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = this.findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeEventClient());

        // The setting is enabled only when the flag is set. Prompts still reach ChromeEventClient,
        // which denies them when the flag is false.
        if (this.geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new UrlLoadingClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; for a package "a.b" it is
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and the third-party cookie setting only exist from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works while the on-screen buttons stay hidden, and
        // pages are laid out on a wide viewport zoomed out to fit the screen.
        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(this.zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // A download goes to another app as ACTION_VIEW with the server's MIME type. If no app
        // accepts that type, the URL is opened through IntentLauncher instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(viewIntent);
                }
                catch (ActivityNotFoundException activityNotFoundException) {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        String pageName = "";

        final Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("com.mivorio.dev453956.app932755.NAVIGATION_PAGE");
        }

        if (pageName != null && !pageName.equals("")) {
            String assetPath = "file:///android_asset/Website700646" + pageName;
            webView.loadUrl(assetPath);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Website700646_webview_content));
        }

        // Load content ad
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Stored here because onPageStarted may already have run before the menu existed.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading)
            showRefreshIndicator();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad the same way onCreate does.
        super.onDelayedAdLoad();

        // Load content ad
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back through the WebView history first; the activity handles it only
        // when there is no page to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Refresh is always reported as handled, even when there is no WebView to reload.
        case R.id.refresh:
            if (webView != null)
                webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView and stops cookie sync; onResume undoes both steps.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a prompt still pending is handled here, matching the requests
        // made in ChromeEventClient. Every other result goes to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = false;

            // An empty result array counts as denied. Otherwise every entry must be granted, so
            // fine granted but coarse denied still gives false.
            if (grantResults.length > 0) {
                granted = true;

                for (int code : grantResults) {
                    if (code != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            // The last argument false tells the WebView not to remember this decision, so the next
            // prompt asks again.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Clearing both fields stops a later result from reaching a callback that has already
            // been answered.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This pairs with restoreState in onCreate, which runs only when no page extra is given.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    private final class ChromeEventClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // update with twice the estimated size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * When geolocation is disabled, the prompt is denied at once. When it is enabled, an
         * existing grant of both permissions allows it at once; otherwise the prompt is held and a
         * runtime request is made, shown after a rationale dialog when the system asks for one.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse must already be granted for the prompt to be answered
                // without asking.
                if (ContextCompat.checkSelfPermission(Website700646.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website700646.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                }
                else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // The system asks for a rationale after the user has denied either permission
                    // before. OK then starts the request, while Cancel or dismissing the dialog
                    // denies the prompt.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website700646.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website700646.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons, and which button was pressed
                                // is told apart by which.
                                switch (which) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website700646.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Website700646.this)
                                .setMessage(message)
                                .setPositiveButton(R.string.ok_text, clickListener)
                                .setNegativeButton(R.string.cancel_text, clickListener)
                                .setOnCancelListener(cancelListener)
                                .show();
                    }
                    else {
                        // With no rationale needed, the request goes out directly and the answer
                        // arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Website700646.this, LOCATION_PERMISSIONS, 1);
                    }
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class UrlLoadingClient extends WebViewClient {

        /**
         * Holds the last target this client handled or let load, starting as "". The about:blank
         * branch replays it.
         */
        String lastUrl = "";

        /**
         * The URI is recorded before the attempt, so it is kept even when no app can open it. Any
         * exception shows a toast and returns false.
         */
        private boolean startActivityForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentLauncher.createIntent(uri, scheme);
                startActivity(intent);

                return true;
            }
            catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Returns true when the app dealt with the link and the WebView must not load it, and
         * false to let the WebView load it. Branches are tried in order: internal links, tel, sms
         * (only when externalHandlerEnabled is false), mailto, geo, market, vnd.youtube, the
         * external handler, the webkit asset URL, about:blank, and finally normal loading.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlAsString = uri.toString();
            boolean retVal = true;

            // Internal links are opened inside the app, with a toast if that fails, and are
            // recorded either way.
            if (UriChecks.isMivorioLink(uri)) {
                boolean result = IntentLauncher.openInternalUri(Website700646.this, uri);
                if (!result)
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

                lastUrl = uri.toString();
            }
            else if ("tel".equals(scheme)) {
                // The dialer is only opened with the number filled in; no call is placed.
                startIntentAction(Intent.ACTION_DIAL, UriBuilder.prepare(UriChecks.getDialUri(uri), 5432), R.string.dialer_not_available);
            }
            else if (!externalHandlerEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startActivityForUri(UriBuilder.prepare(uri, 5432), scheme);
            }
            else if ("mailto".equals(scheme)) {
                startIntentAction(Intent.ACTION_VIEW, UriBuilder.prepare(uri, 5418), R.string.no_email_clients_configured);
            }
            else if ("geo".equals(scheme)) {
                startIntentAction(Intent.ACTION_VIEW, UriBuilder.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
            }
            else if ("market".equals(scheme)) {
                startIntentAction(Intent.ACTION_VIEW, UriBuilder.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
            }
            else if ("vnd.youtube".equals(scheme)) {
                startIntentAction(Intent.ACTION_VIEW, UriBuilder.prepare(uri, 5383), R.string.no_app_found_to_open_url);
            }
            else if (externalHandlerEnabled) {
                Uri fixedUri = null;
                String fixedUrl = null;

                try {
                    if (UriChecks.shouldStayInWebView(uri)) {
                        lastUrl = urlAsString;
                        return false;
                    }

                    fixedUri = UriBuilder.prepareForExternal(uri);
                    fixedUrl = fixedUri.toString();

                    try {
                        IntentLauncher.openUrl(view.getContext(), fixedUrl);
                    }
                    catch (android.content.ActivityNotFoundException activityNotFoundException) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = fixedUrl;
                    retVal = true;
                }
                catch (Exception exception) {
                    // The failure toast shows the best form available: the original link if it
                    // should stay in the WebView, the prepared URI if it was built, and otherwise
                    // the original link.
                    if (UriChecks.shouldStayInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shortenForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlAsString;
                    }
                    else if (fixedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(fixedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = fixedUrl;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlAsString;
                    }

                    retVal = true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(urlAsString)) {
                retVal = false;
            }
            else if ("about:blank".equalsIgnoreCase(urlAsString)) {
                Uri trackedUri = Uri.parse(lastUrl);
                boolean trackedHasAppScheme = false;

                if (trackedUri != null) {
                    String trackedUriScheme = trackedUri.getScheme();

                    trackedHasAppScheme = "mivorio".equals(trackedUriScheme) ||
                            "tel".equals(trackedUriScheme) ||
                            "mailto".equals(trackedUriScheme) ||
                            "geo".equals(trackedUriScheme) ||
                            "market".equals(trackedUriScheme) ||
                            "vnd.youtube".equals(trackedUriScheme) ||
                            "sms".equals(trackedUriScheme) ||
                            "smsto".equals(trackedUriScheme);
                }

                if (trackedHasAppScheme) {
                    handleUrlOverride(view, trackedUri);
                    retVal = true;
                }
                else {
                    view.loadUrl(lastUrl);
                    retVal = true;
                }
            }
            else {
                // The default case records the URL and lets the WebView load it.
                lastUrl = urlAsString;
                return false;
            }

            return retVal;
        }

        /**
         * The URI is recorded before the attempt. A message id of 0 fails without a toast, and any
         * exception returns false.
         */
        private boolean startIntentAction(String action, Uri uri, int messageResourceId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                if (messageResourceId != 0)
                    Toast.makeText(getApplicationContext(), messageResourceId, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading state, hides the indicator, and flushes cookies to storage.
            pageLoading = false;

            if (refreshMenuItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The indicator shows right away only if the menu already exists; otherwise
            // onCreateOptionsMenu shows it.
            pageLoading = true;
            showRefreshIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Used from API 24 on, while older versions call the String overload; both paths end in
         * handleUrlOverride.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean retVal = true;

            // A null or empty URL is consumed without loading, and lastUrl is set to that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return retVal;
            }

            retVal = handleUrlOverride(view, Uri.parse(url));

            return retVal;
        }
    }
}
