/*
 * Turns feed date text into a Date by trying each pattern in PATTERNS in turn and keeping the
 * first that reads the entire trimmed text; null and text that no pattern reads whole both give
 * null.
 */
package com.mivorio.dev453956.app932755;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates podcast feeds carry: RFC 822 (RSS pubDate, e.g. "Tue, 03 Jun 2008 11:05:30 GMT")
 * and ISO 8601 (Atom, e.g. "2008-06-03T11:05:30Z").
 */
public final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm z",
            "EEE, d MMM yy HH:mm:ss z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ssXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /**
     * Returns null when the text matches none of the patterns as a whole.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        for (String pattern : PATTERNS) {
            // Locale.US lets English day and month names parse whatever the device locale is. With
            // lenient off, fields out of range are rejected, such as a 31 February.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // Given "2008-06-03T11:05:30Z", "yyyy-MM-dd" alone would read the date and stop at the
            // 'T'. The length check refuses such partial matches, so this text is taken by
            // "yyyy-MM-dd'T'HH:mm:ssXXX", where X reads Z as UTC.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
