/*
 * Robolectric tests that run the same checks on each of the three website activities. They check
 * the asset page each one loads, and how its WebViewClient turns each link scheme into a started
 * intent or leaves it to the WebView. They also cover the toast shown for a link that fails, the
 * replay on about:blank, the back key going through WebView history, and the download listener.
 * The helpers open an activity, take the WebView and the client installed on it from its shadow,
 * and feed a URL to shouldOverrideUrlLoading. The next started intent is then popped so that each
 * check sees only the intent its own link started.
 */
package com.mivorio.dev453956.app932755;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * The three website screens, driven through the WebViewClient and DownloadListener they install.
 */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest
{
    /**
     * Every test loops over these screens, so all three must behave the same way.
     */
    private static final Class<?>[] SCREENS = { Website700643.class, Website700645.class, Website700646.class };
    /**
     * URL prefix for files served from the app's assets folder; asset strips it to get the asset
     * path.
     */
    private static final String ASSETS = "file:///android_asset/";

    @SuppressWarnings("unchecked")
    private static Activity open(Class<?> screen, Intent intent)
    {
        // A null intent launches the screen plainly; section screens are opened with the intent
        // that was started, so they receive its extra.
        if (intent == null) { intent = new Intent(RuntimeEnvironment.getApplication(), screen); }
        return Robolectric.buildActivity((Class<Activity>) screen, intent).setup().get();
    }

    private static WebView webView(Activity activity)
    {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity activity)
    {
        return Shadows.shadowOf(webView(activity)).getWebViewClient();
    }

    // The link is consumed and the intent it started is returned
    private static Intent dispatch(Activity activity, String url)
    {
        // True means the client handled the link itself instead of loading it; the URL is the
        // failure message.
        assertTrue(url, client(activity).shouldOverrideUrlLoading(webView(activity), url));
        // Pops the next started intent from the queue, or null if the link started nothing.
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    private static String asset(Activity activity, String url) throws Exception
    {
        assertTrue(url, url.startsWith(ASSETS));
        try (InputStream in = activity.getAssets().open(url.substring(ASSETS.length())))
        {
            // The \A delimiter matches only at the input start, so the one token is the whole
            // file.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void eachScreenLoadsItsPageAndItsLinksOpenTheLinkedSectionPage() throws Exception
    {
        for (Class<?> screen : SCREENS)
        {
            Activity activity = open(screen, null);
            String page = Shadows.shadowOf(webView(activity)).getLastLoadedUrl();
            // Each screen loads index.html from the asset folder named after its simple class
            // name.
            assertEquals(ASSETS + screen.getSimpleName() + "/index.html", page);

            Matcher link = Pattern.compile("href=\"(mivorio://[^\"]+)\"").matcher(asset(activity, page));
            assertTrue(page, link.find());
            Uri target = Uri.parse(link.group(1));

            Intent started = dispatch(activity, link.group(1));
            assertEquals(IntentLauncher.class.getPackage().getName() + "." + target.getHost(), started.getComponent().getClassName());
            assertEquals(target.getPath(), started.getStringExtra(IntentLauncher.NAVIGATION_PAGE));

            // The section is opened with the started intent so that it reads the extra and loads
            // host + path from the assets.
            Activity section = open(Class.forName(started.getComponent().getClassName()), started);
            String loaded = Shadows.shadowOf(webView(section)).getLastLoadedUrl();
            assertEquals(ASSETS + target.getHost() + target.getPath(), loaded);
            assertTrue(asset(section, loaded).contains("<html>"));
        }
    }

    @Test
    public void eachSchemeStartsItsIntent()
    {
        for (Class<?> screen : SCREENS)
        {
            Activity activity = open(screen, null);

            Intent dial = dispatch(activity, "tel://555-0100");
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            // The slashes after "tel:" are dropped from the dial data.
            assertEquals("tel:555-0100", dial.getDataString());

            Intent sms = dispatch(activity, "sms:555-0100?body=Hi%20there");
            assertEquals(Intent.ACTION_SENDTO, sms.getAction());
            assertEquals("sms:555-0100", sms.getDataString());
            // The body query is moved, decoded, into the sms_body extra, and the data keeps only
            // the number; smsto: passes through unchanged.
            assertEquals("Hi there", sms.getStringExtra("sms_body"));
            assertEquals("smsto:555-0100", dispatch(activity, "smsto:555-0100").getDataString());

            // These schemes go out unchanged as ACTION_VIEW.
            for (String url : new String[] { "mailto:info@example.com", "geo:0,0?q=Berlin", "market://details?id=com.example", "vnd.youtube:abc123" })
            {
                Intent view = dispatch(activity, url);
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                assertEquals(url, view.getDataString());
            }

            Intent section = dispatch(activity, "mivorio://Podcast36081");
            assertEquals(Podcast36081.class.getName(), section.getComponent().getClassName());
            // A link without a path starts the section with no NAVIGATION_PAGE extra.
            assertFalse(section.hasExtra(IntentLauncher.NAVIGATION_PAGE));

            // Web links stay in the WebView
            assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "https://example.com/"));
            assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void aMivorioLinkThatCannotOpenShowsTheReadableLink()
    {
        for (Class<?> screen : SCREENS)
        {
            Activity activity = open(screen, null);
            // The link is still consumed but starts nothing; the toast shows it with %20 decoded
            // to a space.
            assertNull(dispatch(activity, "mivorio://NoSuchSection/my%20page.html"));
            assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://NoSuchSection/my page.html"), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aboutBlankReplaysTheLastDispatchedLink()
    {
        for (Class<?> screen : SCREENS)
        {
            Activity activity = open(screen, null);
            dispatch(activity, "mailto:info@example.com");
            // about:blank resends the last link dispatched, here starting the same mailto intent
            // again.
            assertEquals("mailto:info@example.com", dispatch(activity, "about:blank").getDataString());

            // A web link is loaded again into the WebView
            assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "https://example.com/a"));
            // After a web link, about:blank starts nothing and loads that link into the WebView
            // instead.
            assertNull(dispatch(activity, "about:blank"));
            assertEquals("https://example.com/a", Shadows.shadowOf(webView(activity)).getLastLoadedUrl());
        }
    }

    @Test
    public void backStepsThroughWebViewHistory()
    {
        for (Class<?> screen : SCREENS)
        {
            Activity activity = open(screen, null);
            WebView webView = webView(activity);
            // Two history entries leave exactly one step back.
            Shadows.shadowOf(webView).pushEntryToHistory(ASSETS + screen.getSimpleName() + "/index.html");
            Shadows.shadowOf(webView).pushEntryToHistory("https://example.com/next");

            // The key is consumed and the WebView goes back once, leaving no further history.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(1, Shadows.shadowOf(webView).getGoBackInvocations());
            assertFalse(webView.canGoBack());

            // Without history the key goes to the activity
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // The count stays at 1, so goBack was not called again.
            assertEquals(1, Shadows.shadowOf(webView).getGoBackInvocations());
        }
    }

    @Test
    public void aDownloadGoesToAViewer()
    {
        for (Class<?> screen : SCREENS)
        {
            Activity activity = open(screen, null);
            // The listener is called the way the WebView would call it for a PDF download; it
            // should start a viewer with the URL and the MIME type.
            Shadows.shadowOf(webView(activity)).getDownloadListener()
                    .onDownloadStart("https://example.com/guide.pdf", "agent", "attachment", "application/pdf", 1024);

            Intent view = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://example.com/guide.pdf", view.getDataString());
            assertEquals("application/pdf", view.getType());
        }
    }
}
