/*
 * Static tests and display helpers for links: whether a link opens this app or must stay in the
 * web view, the dialer form of a tel link, and a decoded, length-capped string for messages.
 */
package com.mivorio.dev453956.app932755;

import android.net.Uri;

/**
 * Tests and readable forms of the links the website screens handle.
 */
public class UriChecks
{
    private static final int MAX_DISPLAY_LENGTH = 50;

    // mivorio://Section/page.html opens a section of this app
    public static boolean isMivorioLink(Uri uri)
    {
        // A null scheme compares unequal, so a relative link is never taken for an in-app one.
        return "mivorio".equalsIgnoreCase(uri.getScheme());
    }

    // Local files, inline data, scripts and blank pages are never handed to another app.
    public static boolean shouldStayInWebView(Uri uri)
    {
        String scheme = uri.getScheme();
        return "file".equalsIgnoreCase(scheme) || "data".equalsIgnoreCase(scheme)
                || "javascript".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme) || "blob".equalsIgnoreCase(scheme);
    }

    // tel://555 and tel:555 both become tel:555, the form the dialer reads
    public static Uri getDialUri(Uri uri)
    {
        String number = uri.getSchemeSpecificPart();
        // A missing scheme-specific part still yields a tel: URI, with an empty number.
        if (number == null) { number = ""; }
        if (number.startsWith("//")) { number = number.substring(2); }
        return Uri.fromParts("tel", number, null);
    }

    public static String toDisplayString(Uri uri)
    {
        // Percent-escapes are decoded for the reader, so %20 shows as a space.
        return Uri.decode(uri.toString());
    }

    // Long links (inline data, scripts) are cut to fit a toast
    public static String shortenForDisplay(String text)
    {
        if (text == null || text.length() <= MAX_DISPLAY_LENGTH) { return text; }
        // Keeps 49 characters plus one ellipsis character, so a 60-character text comes back
        // exactly 50 long.
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
