/*
 * Normalizes links before they go to other apps, lower-casing the scheme and giving scheme-less
 * links an http prefix.
 */
package com.mivorio.dev453956.app932755;

import android.net.Uri;

/**
 * Puts links in the form other apps match them in before they are handed over.
 */
public class UriBuilder
{
    /**
     * Intent filters match schemes case-sensitively, so the scheme is lower-cased. The code each
     * caller passes is kept as given; nothing is read from it.
     */
    public static Uri prepare(Uri uri, int code)
    {
        return uri.normalizeScheme();
    }

    // A link without a scheme is opened as a web address
    public static Uri prepareForExternal(Uri uri)
    {
        Uri normalized = uri.normalizeScheme();
        if (normalized.getScheme() == null) { return Uri.parse("http://" + normalized.toString()); }
        return normalized;
    }
}
