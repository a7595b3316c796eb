/*
 * Tries each pattern in turn and returns the first that parses, so dates with or without the
 * weekday, or without seconds, are accepted.
 */
package com.mivorio.dev455392.app656479;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of a podcast feed: RFC 822, as RSS gives them ("Tue, 03 Jun 2008 11:05:30 GMT",
 * "03 Jun 2008 11:05:30 +0000").
 */
public final class DateParser {
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm z"
    };

    private DateParser() {
    }

    /** The date, or null when the text is not such a date. */
    public static Date parse(String text) {
        for (String pattern : PATTERNS) {
            try {
                // A new SimpleDateFormat per try, since instances are not thread-safe; Locale.US
                // lets English day and month names parse whatever the device locale. parse(String)
                // accepts a matching prefix, so trailing text is ignored.
                return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
