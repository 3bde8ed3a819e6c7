/*
 * Shows one web page screen: onCreate configures a WebView and loads a packaged asset page named
 * by an intent extra, restored WebView state, or a default URL from resources, in that order of
 * preference. AppWebViewClient decides for each navigation whether the WebView loads it or an
 * outside app gets an intent, and records the last handled URL so an about:blank navigation can
 * replay it. Its page start and finish callbacks set pageLoading and expand or collapse the
 * refresh menu item as a loading indicator. AppWebChromeClient answers geolocation prompts,
 * parking the callback and origin in fields until onRequestPermissionsResult answers request code
 * 1. Lifecycle methods pause and resume the WebView and cookie syncing.
 */
package com.mivorio.dev453956.app932755;

import android.Manifest.permission;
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

public class Website700643 extends MivorioActivity
{
    /**
     * Assigned in onCreate from the layout; the key, save-state and client callbacks use it after
     * that.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why startRefreshAnimation and
     * onPageFinished check it first.
     */
    MenuItem refreshItem;
    /**
     * -1 marks it as not yet resolved; onCreate resolves it only while it still holds -1.
     */
    int sectionIndex = -1;
    private int lastState = -1;

    //Invokes a parameterless WebView method by name, ignoring any failure
    private void callWebViewMethod(String methodName)
    {
        // Guards lifecycle calls that could arrive before onCreate has assigned the WebView.
        if (webView == null) { return; }

        try
        {
            Class<WebView> clazz = WebView.class;
            // getMethod finds only public methods; a missing name throws NoSuchMethodException,
            // which the catch below absorbs.
            Method method = clazz.getMethod(methodName);
            method.invoke(webView);
        }
        catch (NoSuchMethodException ex) {return;}
        catch (IllegalAccessException ex) {return;}
        catch (InvocationTargetException e) {return;}
    }

    //------------------------------------------------------------------
    // This section contains support methods for deciding whether the
    // "Up" button can be shown
    //------------------------------------------------------------------

    private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper, passing this activity and the fixed key "material".
        return parentReachability.isReachable(this, "material");
    }

    //------------------------------------------------------------------
    // This section contains support methods for configuring the toolbar
    //------------------------------------------------------------------

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent screen class names come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    //------------------------------------------------------------------
    // This section contains common support methods
    //------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website700643_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Expanding the refresh item's action view serves as the busy indicator; onPageFinished
     * collapses it again.
     */
    protected final void startRefreshAnimation()
    {
        if (this.refreshItem != null) { android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem); }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The refresh item reloads the current page and is reported as handled even when no
        // WebView exists; every other item goes to the superclass.
        if (item.getItemId() == R.id.refresh) {
        if (this.webView != null) { this.webView.reload(); } return true;
        } return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad ();
        // After the superclass's delayed load, the content ad is loaded again into the same layout
        // that onCreate uses.
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    @Override
    protected void onPause()
    {
        super.onPause ();

        // The pause is done by name through callWebViewMethod, and cookie syncing stops until
        // onResume restarts it.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume()
    {
        super.onResume ();

        // Mirrors onPause; CookieSyncManager already exists here because onCreate runs before
        // onResume.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop ();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy ();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Resolves the section only once per instance.
        if (sectionIndex == -1) { sectionIndex = ActivityStateResolver.resolve(this); }

        setToolbarTitle(R.string.Website700643_activity_title);

        // Must run before any CookieSyncManager.getInstance call in onPause, onResume or
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        String webViewFile = "";
        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new AppWebChromeClient());
        // Field initializers run at construction, so geolocationEnabled and zoomEnabled hold their
        // declared values by now.
        if (geolocationEnabled) { webView.getSettings().setGeolocationEnabled(true); }

        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage lives under the app's private data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // On Lollipop and later, mixed secure and insecure content loads in compatibility mode and
        // this WebView accepts third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) { webView.getSettings().setPluginState(WebSettings.PluginState.ON); }
        // zoomEnabled drives built-in zoom, zoom support, overview mode and wide viewport
        // together, while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that can view the URL with its MIME type; if none can,
        // IntentLauncher.openUrl handles the URL instead.
        webView.setDownloadListener(new DownloadListener()
        {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(viewIntent);
                }
                catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrl(webView.getContext(), url); }
            }
        });

        String pageName = "";

        Intent intent = getIntent ();
        // getStringExtra gives null when the extra is absent, hence the null check below.
        if (intent != null) { pageName = intent.getStringExtra("com.mivorio.dev453956.app932755.NAVIGATION_PAGE"); }

        if (pageName != null && !pageName.equals("")) { webViewFile = "file:///android_asset/Website700643" + pageName; webView.loadUrl(webViewFile); }
        else
            if (savedInstanceState != null) { webView.restoreState(savedInstanceState); }
        else { webViewFile = getString(R.string.Website700643_webview_content); webView.loadUrl(webViewFile); }

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    //------------------------------------------------------------------
    // WebView support
    //------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu can be created after a page has already started loading, so the pageLoading
        // flag replays the indicator here.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading) { startRefreshAnimation(); }

        return super.onCreateOptionsMenu(menu);
    }

    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first walks the WebView's history and reaches the superclass only once no earlier
        // page remains.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) { webView.goBack(); return true; }
        else { return super.onKeyDown(keyCode, event); }
    }

    @Override
    public void onSaveInstanceState (Bundle outState) { super.onSaveInstanceState(outState); webView.saveState(outState); }

    /**
     * Set by onPageStarted and cleared by onPageFinished.
     */
    private boolean pageLoading = false;

    /**
     * While false, sms links go to an app and other links load in the WebView; while true, the sms
     * branch is skipped and ordinary links are opened outside.
     */
    private boolean externalHandling = false;

    private final class AppWebViewClient extends WebViewClient
    {
        /**
         * Last URL handled by this client, used by the about:blank branch to repeat the previous
         * navigation.
         */
        String lastUrl = "";

        /**
         * Builds the intent through IntentLauncher.createIntent for the given scheme; any
         * exception becomes a generic toast and a false result, which callers here ignore.
         */
        private boolean launchIntentForUri(Uri uri, String scheme)
        {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;

            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * An errorMessageId of 0 suppresses the toast when no activity can take the intent.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId)
        {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;

            } catch (Exception ex)
            {
                if (errorMessageId != 0)
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();

                return false;
            }
        }

        /**
         * A true result stops the WebView from loading the URL and false lets it load; special
         * schemes are checked before the externalHandling branch, so they are dispatched whatever
         * that flag says.
         */
        private boolean handleUrlScheme(WebView view, Uri inUri)
        {
            String scheme = inUri.getScheme();
            String urlContent = inUri.toString();

            // Mivorio links are always consumed, whether or not they open.
            if (UriChecks.isMivorioLink(inUri)) {

                if (!IntentLauncher.openInternalUri(Website700643.this, inUri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(inUri)), Toast.LENGTH_SHORT).show(); }

                lastUrl = inUri.toString();
                return true;

            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                launchIntent(Intent.ACTION_DIAL, UriBuilder.prepare(UriChecks.getDialUri(inUri), 5432), R.string.dialer_not_available);
                return true;

            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(UriBuilder.prepare(inUri, 5432), scheme);
                return true;

            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriBuilder.prepare(inUri, 5418), R.string.no_email_clients_configured);
                return true;

            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriBuilder.prepare(inUri, 5418), R.string.no_app_found_to_open_map_location);
                return true;

            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriBuilder.prepare(inUri, 5432), R.string.no_app_found_to_open_market_link);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriBuilder.prepare(inUri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Here a URL that UriChecks keeps in the WebView returns false; any other URL is
            // rewritten for external use, opened outside and consumed, even if opening failed.
            if (externalHandling) {

                Uri tweakUri = null;

                try {
                    if (UriChecks.shouldStayInWebView(inUri)) { lastUrl = urlContent; return false; }
                    tweakUri = UriBuilder.prepareForExternal(inUri);
                    urlContent = tweakUri.toString();

                    try {
                        IntentLauncher.openUrl(view.getContext(), urlContent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = urlContent;
                    return true;

                } catch (Exception e) {

                    if (UriChecks.shouldStayInWebView(inUri))
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shortenForDisplay(UriChecks.toDisplayString(inUri))), Toast.LENGTH_SHORT).show();

                    else if (tweakUri != null)
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(tweakUri)), Toast.LENGTH_SHORT).show();

                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(inUri)), Toast.LENGTH_SHORT).show();

                    lastUrl = urlContent;
                }

                return true;

            } else if ("file:///android_asset/webkit/".equals(urlContent)) {
                return false;

            } else if ("about:blank".equalsIgnoreCase(urlContent)) {

                Uri lastUri = Uri.parse(lastUrl);

                String lastScheme = null;
                if (lastUri != null) { lastScheme = lastUri.getScheme(); }

                boolean couldOpenInNativeApp = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                        || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                        || "sms".equals(lastScheme) || "smsto".equals(lastScheme);

                if (couldOpenInNativeApp) { handleUrlScheme(view, lastUri); }
                else { view.loadUrl(lastUrl); }

                return true;

            } else {
                // Ordinary URLs are recorded and left to the WebView.
                lastUrl = urlContent; return false;
            }
        }

        /**
         * Android N and later call this overload; older versions call the string one below, and
         * both end in handleUrlScheme.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return handleUrlScheme(view, request.getUrl()); }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is blocked by returning true and is still recorded as the last
            // URL.
            if (url != null && !url.equals("")) { return handleUrlScheme(view, Uri.parse(url)); }
            else { lastUrl = url; return true; }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
           // Setting the flag first lets a menu created later start the same indicator.
           pageLoading = true;
           startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

        @Override
        public final void onLoadResource(WebView view, String url) {}

        @Override
        public final void onPageFinished(WebView view, String url)
        {
            pageLoading = false;
            if (refreshItem != null) { android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem); }

            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) { return super.shouldInterceptRequest(view, url); }
    }

    private final class AppWebChromeClient extends WebChromeClient
    {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size, so an estimate of 5,000,000 bytes sets a
            // 10,000,000-byte quota.
            long newQuota = estimatedSize * 2; quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // With geolocation off every prompt is denied; with both location permissions granted
            // the origin is allowed; in both cases the answer is not retained for later prompts.
            if (geolocationEnabled)
            {
                if ((ContextCompat.checkSelfPermission(Website700643.this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                   (ContextCompat.checkSelfPermission(Website700643.this, permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                    { callback.invoke(origin, true, false); } else
                    {
                        // Saved so the dialog listeners and onRequestPermissionsResult can answer
                        // this prompt later.
                        pendingGeoCallback = callback;
                        pendingGeoOrigin = origin;

                        // When Android advises showing a rationale, a dialog explains the request;
                        // OK asks for the permissions, while Cancel or dismissing the dialog
                        // denies the origin.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(Website700643.this, permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website700643.this, permission.ACCESS_COARSE_LOCATION))
                        {
                            String message = getString(R.string.location_permission_request);

                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    switch (which)
                                    {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Request code 1 is the one onRequestPermissionsResult
                                            // handles for location.
                                            ActivityCompat.requestPermissions(Website700643.this, locationPermissions, 1); break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false); break;
                                    }
                                }
                            };

                            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                }
                            };

                            new android.support.v7.app.AlertDialog.Builder(Website700643.this).setMessage(message).setPositiveButton(R.string.ok_text, listener).setNegativeButton(R.string.cancel_text, listener).setOnCancelListener(onCancelListener).create().show();

                        } else ActivityCompat.requestPermissions(Website700643.this, locationPermissions, 1);
                    }

            } else { callback.invoke(origin, false, false); }
        }
    }

    /**
     * Both fine and coarse location are requested together, matching the check above that both are
     * granted.
     */
    private static String[] locationPermissions = {permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION};

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
      // Only code 1 with a parked callback and origin is handled here; anything else goes to the
      // superclass.
      if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)
      {
          boolean allowed = false;

          // Allowed only if the result array is non-empty and every entry is granted, so [GRANTED,
          // DENIED] denies and an empty array also denies.
          if (grantResults.length > 0)
          {
              allowed = true;

              for (int result : grantResults) { if (result != PackageManager.PERMISSION_GRANTED) { allowed = false; break; } }
          }

          pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);

          // Cleared so a later permission result cannot answer the same prompt twice.
          pendingGeoCallback = null; pendingGeoOrigin = null;

      } else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Set by onGeolocationPermissionsShowPrompt when permissions are still missing, and cleared
     * after the answer.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
}
