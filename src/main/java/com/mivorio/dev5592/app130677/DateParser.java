/*
 * Tries a fixed list of SimpleDateFormat patterns in turn on the trimmed text and returns the
 * first date that parses, or null.
 */
package com.mivorio.dev5592.app130677;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RFC 822 (pubDate) in its common spellings, and ISO 8601.
 * Returns null for an empty or unreadable date.
 */
public final class DateParser {
    /**
     * Order matters: parse accepts a matching prefix and ignores what follows, so a shorter
     * pattern listed earlier would cut off the time or zone of a longer date.
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd"
    };

    private DateParser() {
    }

    public static Date parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (String pattern : PATTERNS) {
            // A fresh formatter per attempt, since SimpleDateFormat keeps internal state;
            // Locale.US makes English day and month names parse whatever the device language;
            // non-lenient rejects out-of-range fields instead of rolling them over.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(text.trim());
            } catch (ParseException e) {
                // try the next spelling
            }
        }
        return null;
    }
}
