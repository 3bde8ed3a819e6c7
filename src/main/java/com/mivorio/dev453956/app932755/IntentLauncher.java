/*
 * Builds and starts intents for links. Internal section links become explicit intents to an
 * activity class looked up by name, and sms-style links become ACTION_SENDTO intents with an
 * optional body. Other URLs go out as ACTION_VIEW. openInternalUri wraps its intent in an instance
 * and launches it at once.
 */
package com.mivorio.dev453956.app932755;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the activities links lead to. An instance holds one intent until launch() starts it, so
 * the start can wait (ActivityHelper).
 */
public class IntentLauncher
{
    /**
     * Extra key under which openInternalUri passes the path of an internal link to the section it
     * opens.
     */
    public static final String NAVIGATION_PAGE = "com.mivorio.dev453956.app932755.NAVIGATION_PAGE";

    private final Activity activity;
    private final Intent intent;

    public IntentLauncher(Activity activity, Intent intent)
    {
        this.activity = activity;
        this.intent = intent;
    }

    public void launch()
    {
        activity.startActivity(intent);
    }

    /**
     * mivorio://Website700645/page.html opens the section Website700645 with "/page.html" as its
     * NAVIGATION_PAGE; mivorio://Podcast36081 opens a section as it is. False when nothing opened.
     */
    public static boolean openInternalUri(Activity activity, Uri uri)
    {
        try
        {
            // The host names a class directly in this package. An unknown name throws
            // ClassNotFoundException; that, or a failed start, is caught below and reported as
            // false.
            Class<?> section = Class.forName(IntentLauncher.class.getPackage().getName() + "." + uri.getHost());
            Intent intent = new Intent(activity, section);

            String page = uri.getPath();
            if (page != null && page.length() > 1) { intent.putExtra(NAVIGATION_PAGE, page); }

            new IntentLauncher(activity, intent).launch();
            return true;
        }
        catch (Exception ex) { return false; }
    }

    /**
     * sms:555?body=Hi becomes a message to 555 with the text Hi; the query is not part of the
     * recipient.
     */
    public static Intent createIntent(Uri uri, String scheme)
    {
        // The split at the first '?' happens while the text is still encoded, so an encoded %3F in
        // the recipient stays part of it.
        String[] parts = uri.getEncodedSchemeSpecificPart().split("\\?", 2);
        String recipients = Uri.decode(parts[0]);
        if (recipients.startsWith("//")) { recipients = recipients.substring(2); }

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, recipients, null));

        if (parts.length > 1)
        {
            for (String param : parts[1].split("&"))
            {
                // Only body is read; other parameters are ignored. 5 is the length of "body=", so
                // "body=Hi%20there" gives "Hi there".
                if (param.startsWith("body=")) { intent.putExtra("sms_body", Uri.decode(param.substring(5))); }
            }
        }
        return intent;
    }

    // Throws ActivityNotFoundException when no app views the URL
    public static void openUrl(Context context, String url)
    {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
