/*
 * Shows a WebView that loads a bundled asset page named by an intent extra, a restored session, or
 * a start URL from resources, and sends some links to other apps by their URI scheme. onCreate
 * configures the WebView, its two clients and its download handling. WebPageClient decides for
 * each link whether the WebView loads it or an activity handles it, and records the latest one in
 * lastUrl so that an about:blank navigation can replay it. WebChromeHandler and
 * onRequestPermissionsResult share pendingGeoCallback and pendingGeoOrigin: the prompt stores them
 * before requesting location permissions with request code 1, and the result handler answers the
 * callback and clears them. Page start and finish set the loading flag, which onCreateOptionsMenu
 * reads to restart the refresh animation.
 */
package com.mivorio.dev453956.app932755;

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
import android.view.MenuInflater;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website700645 extends MivorioActivity {

	WebView webView;
	MenuItem refreshItem;

	/**
	 * A value of -1 means not yet resolved; onCreate asks ActivityStateResolver only while it
	 * still holds -1.
	 */
	int sectionIndex = -1;

	private int lastRequestCode = -1;
	private boolean openLinksExternally = false;
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Stored by the geolocation prompt while a permission request or rationale dialog is open,
	 * then answered and cleared together in onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Both permissions are requested together; onRequestPermissionsResult treats the request as
	 * granted only if every returned result is granted.
	 */
	private static String[] locationPermissions = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Static, so one instance serves every instance of this activity.
	 */
	private static ParentReachability parentReachability = new ParentReachability();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (sectionIndex == -1) {
			sectionIndex = ActivityStateResolver.resolve(this);
		}

		setToolbarTitle(R.string.Website700645_activity_title);

		//noinspection deprecation
		CookieSyncManager.createInstance(this);

		// The CookieSyncManager created just above is the one that onResume, onPause and
		// onPageFinished later fetch with getInstance.
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new WebChromeHandler());
		if (geolocationEnabled) {
			//noinspection deprecation
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebPageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name, so a package named a.b gets the path
		// /data/data/a.b/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie settings exist only from Lollipop onward, so
		// both are set behind this check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			//noinspection WrongConstant
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			//noinspection deprecation
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled drives all five zoom and viewport settings together; display controls stay
		// off, so zooming works by gesture without on-screen buttons.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is handed to any app that can view the URL with its MIME type; if no such app
		// exists, the bare URL goes to IntentLauncher.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(viewIntent);
				} catch (ActivityNotFoundException e) {
					IntentLauncher.openUrl(webView.getContext(), url);
				}
			}
		});

		String pageName = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageName = intent.getStringExtra("com.mivorio.dev453956.app932755.NAVIGATION_PAGE");
		}
		if (pageName != null && ! pageName.equals("")) {
			String url = "file:///android_asset/Website700645" + pageName;
			webView.loadUrl(url);
		} else {
			// An explicit page extra takes priority over a saved session; the history restored
			// here is what onSaveInstanceState wrote with saveState.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website700645_webview_content));
			}
		}

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout, AdSettings.AdPlacement.CONTENT);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout, AdSettings.AdPlacement.CONTENT);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The WebView's no-argument onResume is called by name through callWebViewMethod; if it
		// cannot be found or called, nothing happens.
		callWebViewMethod("onResume");
		//noinspection deprecation
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		callWebViewMethod("onPause");
		//noinspection deprecation
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Back first walks the WebView history; only when there is no earlier page does the
		// default back handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, keyEvent);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Website700645_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);
		// A page can start loading before the menu exists, when startRefreshAnimation finds no
		// refreshItem; this restarts the animation once the item is available.
		if (loading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private final class WebPageClient extends WebViewClient {

		/**
		 * Holds the most recent URL that was handled or loaded; it starts empty and is read when
		 * about:blank is intercepted.
		 */
		String lastUrl = "";

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the flag read by onCreateOptionsMenu, collapses the refresh indicator and
			// flushes cookies to storage.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			//noinspection deprecation
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Used on Android N and later; the String overload below serves older versions, and both
		 * pass through handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked by returning true and is still recorded in lastUrl.
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			} else {
				lastUrl = url;
				return true;
			}
		}

		/**
		 * Returns true when the link is handled here and false to let the WebView load it. Checks
		 * run in order: internal app links, tel, sms and smsto (only when links are not opened
		 * externally), mailto, geo, market, vnd.youtube, the external-links branch, then two
		 * special URLs. For example, "mailto:x" is prepared and sent with ACTION_VIEW; if no app
		 * accepts it, a toast appears, and true is still returned.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlAsString = uri.toString();
			// A failed internal link only shows a toast; the link is still consumed and recorded.
			if (UriChecks.isMivorioLink(uri)) {
				if (!IntentLauncher.openInternalUri(Website700645.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Uses ACTION_DIAL, so the dialer opens with the number filled in and no call is
				// placed automatically.
				Uri actionUri = UriBuilder.prepare(UriChecks.getDialUri(uri), 5432);
				launchAction(Intent.ACTION_DIAL, actionUri, R.string.dialer_not_available);
				return true;
			} else if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri actionUri = UriBuilder.prepare(uri, 5432);
				launchIntent(actionUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri actionUri = UriBuilder.prepare(uri, 5418);
				launchAction(Intent.ACTION_VIEW, actionUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri actionUri = UriBuilder.prepare(uri, 5418);
				launchAction(Intent.ACTION_VIEW, actionUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri actionUri = UriBuilder.prepare(uri, 5432);
				launchAction(Intent.ACTION_VIEW, actionUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri actionUri = UriBuilder.prepare(uri, 5383);
				launchAction(Intent.ACTION_VIEW, actionUri, R.string.no_app_found_to_open_url);
				return true;
			} else if (openLinksExternally) {
				// Open the link outside of the WebView
				String newUriString = null;
				Uri newUri = null;

				try {
					// Links that UriChecks keeps inside the app load in the WebView, so nothing is
					// prepared for external opening.
					if (UriChecks.shouldStayInWebView(uri)) {
						lastUrl = urlAsString;
						return false;
					}

					newUri = UriBuilder.prepareForExternal(uri);
					newUriString = newUri.toString();
					try {
						IntentLauncher.openUrl(view.getContext(), newUriString);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = newUriString;
					return true;
				} catch (Exception ex) {
					if (UriChecks.shouldStayInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shortenForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = urlAsString;
					} else {
						if (newUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
							lastUrl = newUriString;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
							lastUrl = urlAsString;
						}
					}
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(urlAsString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlAsString)) {
				// Re-dispatch the previous link if it used a non-http scheme, otherwise reload it
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					boolean isNonHttpScheme = "mivorio".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme);

					if (isNonHttpScheme) {
						handleUrl(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Any link that no branch claims is recorded and loaded normally by the WebView.
			lastUrl = urlAsString;
			return false;
		}

		/**
		 * Records the prepared URI before launching so that an about:blank that follows can replay
		 * it; handleUrl ignores the returned value.
		 */
		private boolean launchIntent(Uri actionUri, String scheme) {
			lastUrl = actionUri.toString();
			try {
				Intent intent = IntentLauncher.createIntent(actionUri, scheme);
				startActivity(intent);

				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * A noAppFoundId of 0 suppresses the toast when no activity accepts the intent.
		 */
		private boolean launchAction(String action, Uri actionUri, int noAppFoundId) {
			lastUrl = actionUri.toString();

			try {
				Intent intent = new Intent(action, actionUri);
				startActivity(intent);

				return true;
			} catch (Exception ex) {
				if (noAppFoundId != 0) {
					Toast.makeText(getApplicationContext(), noAppFoundId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

	}

	private final class WebChromeHandler extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website700645.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Website700645.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// The third argument, false, means the grant is not retained, so the next
					// request for this origin prompts again.
					callback.invoke(origin, true, false);
				} else {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// The rationale dialog appears when a rationale is recommended for either
					// permission; OK requests the permissions, while Cancel or dismissing the
					// dialog denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website700645.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Website700645.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website700645.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Website700645.this)
								.setMessage(message)
								.setPositiveButton(R.string.ok_text, clickListener)
								.setNegativeButton(R.string.cancel_text, clickListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					} else {
						ActivityCompat.requestPermissions(Website700645.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Allows twice the estimated size; for example, an estimate of 5 MB raises the quota
			// to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending callback is answered here; an empty result array
		// counts as a denial.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean granted = true;
			if (grantResults.length > 0) {
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			} else {
				granted = false;
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name and invokes it; the three caught
	 * exceptions are ignored, so a missing or failing method has no effect.
	 */
	private void callWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// No such method.
			} catch (IllegalAccessException e) {
				// Couldn't call method.
			} catch (InvocationTargetException e) {
				// Couldn't call method.
			}
		}
	}

	/**
	 * Expands the refresh item's action view; does nothing until onCreateOptionsMenu has set
	 * refreshItem.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
}
